/*
 * Shows a paged list of panoramas from a trending endpoint in a RecyclerView, with a swipe at the
 * top reloading the first page and a swipe at the bottom appending the next one. The first load
 * starts when the fragment becomes visible, either directly or deferred through loadPending to
 * onCreateView. The shared loading flag keeps page loads from overlapping. Row buttons are dimmed
 * by buttonTouchListener, then dispatched by buttonListener to VoteTask, FavoriteToggleTask,
 * sharing or reporting. Each task posts with cookies kept in shared preferences, edits
 * adapter.items on the UI thread and asks the adapter to rebind. While resumed, gyroscope readings
 * nudge the static tilt of PartialImageView.
 */
package app.nearme;

import android.content.Context;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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

import com.squareup.picasso.Picasso;

import com.welletor.panorama.R;
import com.welletor.panoraman.CircularImageView;
import com.welletor.panoraman.ImageDetailActivity;
import com.welletor.panoraman.PartialImageView;
import com.welletor.panoraman.ProfileBrowserActivity;
import com.welletor.panoraman.ReportActivity;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearmeGalleryFragment3 extends Fragment {

	private RecyclerView recyclerView;
	private GalleryAdapter adapter;
	private SwipyRefreshLayout swipeRefreshLayout;
	/**
	 * loading is set before any LoadPanosTask is started and cleared in its onPostExecute, so only
	 * one page load runs at a time. loadPending records that the fragment became visible before
	 * its view existed, and onCreateView consumes it.
	 */
	private boolean loading, loadPending;
	/**
	 * Set in onCreate and cleared once the first load is scheduled, so that later visibility
	 * changes do not trigger another automatic load.
	 */
	private boolean firstLoad;
	/**
	 * Display density read in onCreate, used by dpToPx for the name margins in each row.
	 */
	private float density;
	private SimpleDateFormat dateFormat;
	private SensorManager sensorManager;
	private Sensor sensor;
	/**
	 * Replaced on each successfully parsed page, and null when the response has no "user" object.
	 * VoteTask writes a vote into it when its upvote flag is true.
	 */
	private UserProfile userInfo;
	
	/**
	 * The two %d are the start and end index of the page. With 20 items loaded the request asks
	 * for 20 to 30, and a refresh from the top asks for 0 to 10.
	 */
	private String trendingUrl = "https://www.pano-hub.example/api/browse/trending/%d/%d";
	/**
	 * Filled with the owner's public id, the owner's ppe id and a height. Rows bind it with 256
	 * for the profile picture.
	 */
	private String imageUrlTemplate = "https://static.pano-hub.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
	/**
	 * Which of these two URLs is used follows isUserFavorite: a pano that is already a favorite is
	 * posted to the remove URL.
	 */
	private String addFavoriteUrl = "https://www.pano-hub.example/api/edit/addfav/";
	private String removeFavoriteUrl = "https://www.pano-hub.example/api/edit/remfav/";

	/**
	 * The cast needs Panorama to implement Serializable, otherwise the click throws
	 * ClassCastException.
	 */
	private ItemClickListener panoClickListener = new ItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
			intent.putExtra("is_local", false);
			intent.putExtra("panorama_item", (Serializable) adapter.items.get(position));
			intent.putExtra("show_user_picture", true);
			startActivity(intent);
		}
	};

	/**
	 * Opens the owner's profile, identified by username and public id, for the row at the position
	 * captured when the row was bound.
	 */
	private ItemClickListener profileClickListener = new ItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			Intent intent = new Intent(getActivity(), ProfileBrowserActivity.class);
			intent.putExtra("username", adapter.items.get(position).getOwnerUsername());
			intent.putExtra("user_id", adapter.items.get(position).getOwnerPublicId());
			startActivity(intent);
		}
	};

	/**
	 * Returning true on ACTION_DOWN lets the view receive the rest of the gesture. Because every
	 * handled event is consumed, the button's own click handling never runs, so ACTION_UP is the
	 * only trigger. The position comes from the Integer tag set in onBindViewHolder, and unboxing
	 * a missing tag would throw.
	 */
	private OnTouchListener buttonTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.setAlpha(0.5f);
					return true;
				}
				case MotionEvent.ACTION_CANCEL: {
					v.setAlpha(1.0f);
					return true;
				}
				case MotionEvent.ACTION_UP: {
					v.setAlpha(1.0f);
					buttonListener.onButtonClick(v, v.getId(), (int) v.getTag());
					return true;
				}
			}

			return false;
		}
	};

	/**
	 * Dispatches on the button's view id. The upvote and favorite buttons stay disabled and dimmed
	 * until their task's onPostExecute calls notifyItemChanged, because rebinding re-enables them.
	 */
	private ItemButtonListener buttonListener = new ItemButtonListener() {
		@Override
		public void onButtonClick(View button, int id, int position) {
			switch (button.getId()) {
				case R.id.imageButtonUpvoteNearmeGalleryItem: {
					button.setEnabled(false);
					button.setAlpha(0.5f);
					// Arguments are position, public id, upvote=false (the vote targets the pano,
					// not userInfo) and the new value. An existing vote sends 0 to withdraw it,
					// and no vote sends 1.
					new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.items.get(position).getPublicId(), false, adapter.items.get(position).getCurrentVote() != 0 ? 0 : 1);
					break;
				}
				case R.id.imageButtonFavoriteNearmeGalleryItem: {
					button.setEnabled(false);
					button.setAlpha(0.5f);
					// Arguments are position, the add or remove URL chosen from the current
					// favorite state, and the pano's public id.
					new FavoriteToggleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, (adapter.items.get(position).isUserFavorite() ? removeFavoriteUrl : addFavoriteUrl), adapter.items.get(position).getPublicId());
					break;
				}
				case R.id.imageButtonShareNearmeGalleryItem: {
					shareUrl(adapter.items.get(position).getPublicId());
					break;
				}
				case R.id.imageButtonReportNearmeGalleryItem: {
					Intent intent = new Intent(getActivity(), ReportActivity.class);
					intent.putExtra("pano_id", adapter.items.get(position).getPublicId());
					startActivity(intent);
					break;
				}
			}
		}
	};

	/**
	 * Converts epoch seconds to milliseconds and formats them with dateFormat. The Calendar's
	 * locale does not affect the output: month names and the time zone come from dateFormat, which
	 * uses the device defaults.
	 */
	private String formatTime(long seconds) {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(seconds * 1000L);
		return dateFormat.format(cal.getTime()).toString();
	}

	/**
	 * Adding 0.5 before the int cast rounds positive results to the nearest pixel. For example, 4
	 * dp at density 2.625 gives 10.5 + 0.5 = 11.
	 */
	private int dpToPx(int dp, float density) {
		return (int) ((dp * density) + 0.5);
	}

	/**
	 * The first event only records a time and changes nothing. Each later event subtracts the
	 * scaled rates from the static tilt values shared by every PartialImageView. The axes are
	 * crossed: the y rate moves tiltX (divided by 175) and the x rate moves tiltY (divided by
	 * 150). For example, y = 0.35 lowers tiltX by 0.002.
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {

		private long lastSensorTime = 0;

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (lastSensorTime == 0) {
				lastSensorTime = System.currentTimeMillis();
			}
			else {
				float x = event.values[0];
				float y = event.values[1];
				PartialImageView.tiltX -= y / 175.0f;
				PartialImageView.tiltY -= x / 150.0f;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Builds the share link from the pano's public id and lets the user pick a target through a
	 * text/plain chooser.
	 */
	private void shareUrl(String data) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("target", "android");
		String url = "http://link.pano-hub.example/" + data;
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
		startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_url_msg)));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here stops the fastest-rate gyroscope events from changing tilt while the
		// fragment is paused.
		sensorManager.unregisterListener(sensorListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
	}

	/**
	 * When the fragment becomes visible for the first time with its view in place, a load is
	 * scheduled 300 ms later on the refresh layout. If the view does not exist yet, the request is
	 * parked in loadPending instead.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (getView() != null) {
				if (firstLoad) {
					firstLoad = false;
					swipeRefreshLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Checked again when the runnable runs, because a swipe may have
							// started a load during the delay.
							if (!loading) {
								loading = true;
								swipeRefreshLayout.setRefreshing(true);
								swipeRefreshLayout.setEnabled(false);
								new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					}, 300);
				}
			}
			else {
				loadPending = true;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses getActivity, so the fragment must already be attached. The gyroscope becomes the
		// sensor registered in onResume.
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		density = metrics.density;
		firstLoad = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.nearme_gallery_fragment, container, false);
		swipeRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipeRefreshLayoutNearmeGallery);
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewNearmeGallery);
		// A new, empty adapter is created each time the view is built. Pano width is the full
		// screen width in pixels.
		adapter = new GalleryAdapter(getActivity());
		adapter.setPanoWidth(getActivity().getResources().getDisplayMetrics().widthPixels);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				// Ignored while a load runs. A swipe from the TOP reloads the first page, and any
				// other direction appends the next page.
				if (loading) {
					return;
				}

				loading = true;
				swipeRefreshLayout.setEnabled(false);
				LoadPanosTask asyncTask = new LoadPanosTask();
				if (direction == SwipyRefreshLayoutDirection.TOP) {
					asyncTask.setRefreshFromTop(true);
				}
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		// Runs the load that setUserVisibleHint deferred because the view did not exist yet. It
		// also clears firstLoad so that the load is not scheduled a second time.
		if (loadPending) {
			loadPending = false;
			firstLoad = false;
			swipeRefreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!loading) {
						loading = true;
						swipeRefreshLayout.setRefreshing(true);
						swipeRefreshLayout.setEnabled(false);
						new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}, 300);
		}

		return view;
	}

	/**
	 * items is read and changed directly by the tasks, which then notify the adapter. maxResults
	 * is the server's total, which is 0 until a page has been parsed.
	 */
	private class GalleryAdapter extends RecyclerView.Adapter<GalleryItemViewHolder> {
		private LayoutInflater inflater;
		private ArrayList<Panorama> items;
		private int panoWidth, maxResults;

		public GalleryAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			items = new ArrayList<Panorama>();
		}

		@Override
		public GalleryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.nearme_gallery_item, parent, false);
			GalleryItemViewHolder holder = new GalleryItemViewHolder(view);
			// Each new holder gets a pano frame of panoWidth by panoWidth/2.5 before its first
			// bind.
			holder.resizePano(panoWidth);
			return holder;
		}

		/**
		 * Holders are recycled, so each branch undoes what the other set. Rows owned by the
		 * current user hide the avatar and username and pin the name to the parent's left with a
		 * 14 dp margin. Other rows place the name right of the avatar with a 4 dp margin. Passing
		 * 0 to addRule removes that rule.
		 */
		@Override
		public void onBindViewHolder(GalleryItemViewHolder holder, final int position) {
			Panorama item = items.get(position);
			holder.rootLayout.setSelected(false);
			String name = item.getName();
			// The "Untitled" fallback is used for display only. Toasts in the tasks still use
			// item.getName() as it is.
			if (name == null || name.equals("")) {
				name = "Untitled";
			}

			String date = formatTime(item.getCreationTime());
			holder.dateView.setText(date);
			if (AppSettings.isCurrentUser(item.getOwnerUsername())) {
				holder.profileImage.setVisibility(View.INVISIBLE);
				// Cleared so that a recycled row does not keep opening a profile it previously
				// showed.
				holder.profileImage.setOnClickListener(null);
				holder.usernameView.setVisibility(View.INVISIBLE);

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.nameView.getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
				layoutParams.leftMargin = dpToPx(14, density);
				holder.nameView.setLayoutParams(layoutParams);
			}
			else {
				holder.profileImage.setVisibility(View.VISIBLE);
				holder.usernameView.setVisibility(View.VISIBLE);
				holder.usernameView.setText("by " + item.getOwnerUsername());
				// Resets to the placeholder so that a recycled row does not show the previous
				// owner's picture while Picasso loads.
				holder.profileImage.setImageResource(R.drawable.profile);

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.nameView.getLayoutParams();
				layoutParams.addRule(RelativeLayout.RIGHT_OF, holder.profileImage.getId());
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				layoutParams.leftMargin = dpToPx(4, density);
				holder.nameView.setLayoutParams(layoutParams);

				Picasso.with(getActivity())
						.load(String.format(imageUrlTemplate, item.getOwnerPublicId(), item.getOwnerPpeId(), 256))
						.placeholder(R.drawable.profile)
						.into(holder.profileImage);

				// The click listeners capture the position at bind time. This stays valid because
				// appended pages do not move earlier rows, and a refresh from the top rebinds
				// everything.
				holder.profileImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						profileClickListener.onItemClick(v, position);
					}
				});
			}

			holder.nameView.setText(name);
			holder.panoView.setVisibility(View.VISIBLE);
			holder.panoView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Passes a null view, so panoClickListener must not rely on its view argument.
					panoClickListener.onItemClick(null, position);
				}
			});

			// Re-enables buttons a pending task disabled, and picks the icons from the current
			// vote and favorite state.
			holder.upvoteButton.setEnabled(true);
			holder.upvoteButton.setAlpha(1.0f);
			holder.upvoteButton.setImageResource((item.getCurrentVote() == 1 ? R.drawable.upok : R.drawable.up));
			holder.favoriteButton.setEnabled(true);
			holder.favoriteButton.setAlpha(1.0f);
			holder.favoriteButton.setImageResource((item.isUserFavorite() ? R.drawable.favok : R.drawable.fav));
			holder.upvoteButton.setOnTouchListener(buttonTouchListener);
			// The tags carry the row position that buttonTouchListener reads on ACTION_UP.
			holder.upvoteButton.setTag(new Integer(position));
			holder.favoriteButton.setOnTouchListener(buttonTouchListener);
			holder.favoriteButton.setTag(new Integer(position));
			holder.shareButton.setOnTouchListener(buttonTouchListener);
			holder.shareButton.setTag(new Integer(position));
			holder.reportButton.setOnTouchListener(buttonTouchListener);
			holder.reportButton.setTag(new Integer(position));
			// Requests an image scaled to the frame size. For example, a width of 1080 gives
			// round(1080 / 2.5) = 432.
			Picasso.with(getActivity())
					.load(item.getScaledImageUrl(panoWidth, (int) Math.round(panoWidth / 2.5)))
					.into(holder.panoView);
		}

		public void setPanoWidth(int width) {
			this.panoWidth = width;
		}

		public void setMaxResults(int max) {
			this.maxResults = max;
		}

		public int getMaxResults() {
			return this.maxResults;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	/**
	 * Looks up all row views once per holder. The pano view is found inside its frame, which
	 * resizePano sizes.
	 */
	private class GalleryItemViewHolder extends RecyclerView.ViewHolder {

		FrameLayout panoFrame;
		RelativeLayout rootLayout;
		PartialImageView panoView;
		CircularImageView profileImage;
		TextView nameView, usernameView, dateView;
		ImageButton upvoteButton, favoriteButton, shareButton, reportButton;

		public GalleryItemViewHolder(View view) {
			super(view);
			rootLayout = (RelativeLayout) view.findViewById(R.id.relativeLayoutRootNearmeGalleryItem);
			panoFrame = (FrameLayout) view.findViewById(R.id.frameLayoutPanoNearmeGalleryItem);
			panoView = (PartialImageView) panoFrame.findViewById(R.id.partialImageViewPanoNearmeGalleryItem);
			profileImage = (CircularImageView) view.findViewById(R.id.circularImageViewNearmeGalleryItem);
			LinearLayout buttonsLayout = (LinearLayout) view.findViewById(R.id.linearLayoutButtonsNearmeGalleryItem);
			usernameView = (TextView) view.findViewById(R.id.textViewUsernameNearmeGalleryItem);
			dateView = (TextView) view.findViewById(R.id.textViewDateNearmeGalleryItem);
			nameView = (TextView) view.findViewById(R.id.textViewNameNearmeGallery);
			upvoteButton = (ImageButton) view.findViewById(R.id.imageButtonUpvoteNearmeGalleryItem);
			favoriteButton = (ImageButton) view.findViewById(R.id.imageButtonFavoriteNearmeGalleryItem);
			shareButton = (ImageButton) view.findViewById(R.id.imageButtonShareNearmeGalleryItem);
			reportButton = (ImageButton) view.findViewById(R.id.imageButtonReportNearmeGalleryItem);
		}

		/**
		 * Keeps a 2.5:1 frame. For example, 1080 px wide gives 432 px high.
		 */
		public void resizePano(int width) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panoFrame.getLayoutParams();
			layoutParams.width = width;
			layoutParams.height = Math.round(width / 2.5f);
			panoFrame.setLayoutParams(layoutParams);
		}
	}

	/**
	 * The params are the position, the target URL and the public id. doInBackground posts the id
	 * as a form with the stored cookies and returns the response body, or null on any failure.
	 */
	private class FavoriteToggleTask extends AsyncTask<Object, Void, String> {
		String publicId;
		int position;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Object... params) {
			position = (Integer) params[0];
			publicId = (String) params[2];
			String targetUrl = (String) params[1];

			InputStream response;
			HttpsURLConnection conn;
			try {
				CookieManager cm = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

				String urlParameters = "publicid=" + publicId;
				URL url;
				url = new URL(targetUrl);
				conn = (HttpsURLConnection) url.openConnection();

				conn.setRequestMethod("POST");
				// writeBytes writes one byte per char, so the string length equals the body's byte
				// count.
				conn.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				// Runs on a background thread. If the fragment has been detached, getActivity
				// returns null and the NullPointerException is caught below as an Exception, which
				// returns null.
				SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, 0);
				HashSet<String> cookies = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
				if (cookies == null) {
					cookies = new HashSet<String>();
				}
				// Stored cookies are joined with ';'. When none are stored, the header is empty.
				conn.setRequestProperty("Cookie", TextUtils.join(";", cookies));
				conn.setDoOutput(true);
				conn.setDoInput(true);

				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.close();

				// HttpsURLConnection throws IOException here for error statuses, so those also end
				// in a null result.
				response = conn.getInputStream();
			}
			catch (UnsupportedEncodingException e1) {
				Log.e("UnsupportedEncoding", ((e1.getMessage() != null) ? e1.getMessage() : "null"));
				e1.printStackTrace();
				return null;
			}
			catch (IllegalStateException e1) {
				Log.e("IllegalStateException", ((e1.getMessage() != null) ? e1.getMessage() : "null"));
				e1.printStackTrace();
				return null;
			}
			catch (IOException e1) {
				Log.e("IOException", ((e1.getMessage() != null) ? e1.getMessage() : "null"));
				e1.printStackTrace();
				return null;
			}
			catch (Exception e) {
				Log.e("Exception", ((e.getMessage() != null) ? e.getMessage() : "null"));
				e.printStackTrace();
				return null;
			}

			try {
				// The body is decoded as ISO-8859-1 with a newline after each line. The stream is
				// closed again in the finally block, and the connection is disconnected there on
				// every path.
				BufferedReader reader = new BufferedReader(new InputStreamReader(response, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				response.close();
				return sb.toString();

			}
			catch (Exception e) {
				Log.e("StringBuilding", "Error converting result " + ((e.getMessage() != null) ? e.getMessage() : "null"));
				return null;
			}
			finally {
				try {
					response.close();
				}
				catch (IOException e) {
				}
				conn.disconnect();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// A success of true flips the local favorite flag, shows a toast and marks
			// favoritesChanged. A response without the "success" key shows an error toast. A
			// success of false shows nothing but still rebinds the row.
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.has("success")) {
						if (json.getBoolean("success")) {
							if (adapter != null) {
								Panorama item = adapter.items.get(position);
								if (item != null) {
									String toast;
									// The favorite count moves only when
									// AppSettings.loggedIn is set. favoritesChanged is
									// raised on every confirmed toggle.
									boolean updatedValue = item.toggleUserFavorite();
									adapter.items.set(position, item);

									if (updatedValue) {
										toast = item.getName() + " " + getResources().getString(R.string.has_been_added_to_your_favorites);
										if (AppSettings.loggedIn) {
											AppSettings.numFavPanos++;
										}
									}
									else {
										toast = item.getName() + " " + getResources().getString(R.string.has_been_removed_from_your_favorites);
										if (AppSettings.loggedIn) {
											AppSettings.numFavPanos--;
										}
									}
									// The toast is skipped when the activity is gone or finishing.
									if (getActivity() != null && !getActivity().isFinishing()) {
										Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
									}
									AppSettings.favoritesChanged = true;
								}
							}
						}
					}
					else {
						// The error message is chosen from the unchanged favorite state, so it
						// names the action that was attempted.
						if (adapter.items.get(position) != null) {
							if (adapter.items.get(position).isUserFavorite()) {
								Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, adapter.items.get(position).getName()), Toast.LENGTH_SHORT).show();
							}
							else {
								Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, adapter.items.get(position).getName()), Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				// A null result means the request or the read failed in doInBackground.
				if (adapter.items.get(position) != null) {
					if (adapter.items.get(position).isUserFavorite()) {
						Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, adapter.items.get(position).getName()), Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, adapter.items.get(position).getName()), Toast.LENGTH_SHORT).show();
					}
				}
			}

			// Rebinding restores the button disabled in buttonListener and shows the icon for the
			// current state.
			if (adapter != null) {
				adapter.notifyItemChanged(position);
			}
		}
	}

	/**
	 * The params are the position, public id, upvote flag and new value. A true flag posts on=u
	 * and updates userInfo, and a false flag posts on=p and updates the row's pano. This fragment
	 * only sends false.
	 */
	private class VoteTask extends AsyncTask<Object, Void, String> {
		Boolean upvote;
		String publicId;
		Integer position;
		Integer value;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Object... arg0) {
			InputStream response;
			HttpsURLConnection conn;
			position = (Integer) arg0[0];
			publicId = (String) arg0[1];
			upvote = (Boolean) arg0[2];
			value = (Integer) arg0[3];

			try {
				CookieManager cm = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

				// Builds a body such as publicid=abc&on=p&value=1.
				String urlParameters = "publicid=" + publicId + "&on=" + (upvote ? "u" : "p") + "&value=" + value.toString();
				URL url = new URL("https://www.pano-hub.example/api/vote/");
				conn = (HttpsURLConnection) url.openConnection();

				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, 0);
				HashSet<String> cookies = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
				if (cookies == null) {
					cookies = new HashSet<String>();
				}
				conn.setRequestProperty("Cookie", TextUtils.join(";", cookies));
				conn.setDoOutput(true);
				conn.setDoInput(true);

				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.close();

				response = conn.getInputStream();
			}
			catch (UnsupportedEncodingException e1) {
				Log.e("UnsupportedEncoding", ((e1.getMessage() != null) ? e1.getMessage() : "null"));
				e1.printStackTrace();
				return null;
			}
			catch (IllegalStateException e1) {
				Log.e("IllegalStateException", ((e1.getMessage() != null) ? e1.getMessage() : "null"));
				e1.printStackTrace();
				return null;
			}
			catch (IOException e1) {
				Log.e("IOException", ((e1.getMessage() != null) ? e1.getMessage() : "null"));
				e1.printStackTrace();
				return null;
			}
			catch (Exception e) {
				Log.e("Exception", ((e.getMessage() != null) ? e.getMessage() : "null"));
				e.printStackTrace();
				return null;
			}

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(response, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				response.close();

				return sb.toString();
			}
			catch (Exception e) {
				Log.e("StringBuilding", "Error converting result " + ((e.getMessage() != null) ? e.getMessage() : "null"));
			}
			finally {
				try {
					response.close();
				}
				catch (IOException e) {
				}
				conn.disconnect();
			}

			// Reached only when reading the response fails, after the finally block has closed the
			// stream.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// On success, a pano vote sets the new value and moves the sum by +1 for value 1 and
			// by -1 otherwise. For example, a sum of 7 with value 0 becomes 6.
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.has("success")) {
						if (json.getBoolean("success")) {
							if (upvote) {
								if (userInfo != null) {
									userInfo.setCurrentVote(value);
								}
							}
							else {
								Panorama item = adapter.items.get(position);
								if (item != null) {
									item.setCurrentVote(value);
									if (value == 1) {
										item.setSumVotes(item.getSumVotes() + 1);
									}
									else {
										item.setSumVotes(item.getSumVotes() - 1);
									}
									adapter.items.set(position, item);
								}
							}
						}
					}
					else {
						// A toast is shown only when "success" is missing. A success of false is
						// silent.
						if (getActivity() != null)
							Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				if (getActivity() != null)
					Toast.makeText(getActivity(), "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
			}

			// A user vote refreshes the options menu, and a pano vote rebinds the row, which
			// re-enables its button.
			if (upvote) {
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
			}
			else {
				adapter.notifyItemChanged(position);
			}
		}
	}

	/**
	 * Fetches 10 entries starting at the current item count, or at 0 when refreshFromTop is set,
	 * and appends or replaces them in the adapter.
	 */
	private class LoadPanosTask extends AsyncTask<Void, Integer, String> {
		boolean refreshFromTop;

		@Override
		protected void onPreExecute() {
			loading = true;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// With 30 items loaded this builds the URL for 30 to 40. A refresh from the top
			// overrides it with 0 to 10.
			String urlString = String.format(Locale.US, trendingUrl, adapter.items.size(), adapter.items.size() + 10);
			if (refreshFromTop) {
				urlString = String.format(Locale.US, trendingUrl, 0, 10);
			}

			InputStream response;
			HttpsURLConnection conn = null;
			try {
				CookieManager cm = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
				SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, 0);
				HashSet<String> cookies = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
				if (cookies == null) {
					cookies = new HashSet<String>();
				}
				String cookiestxt = TextUtils.join(";", cookies);
				URL url = new URL(urlString);
				// If openConnection fails, conn stays null. The getInputStream call below then
				// throws a NullPointerException, which the outer catch turns into a null result.
				try {
					conn = (HttpsURLConnection) url.openConnection();
					conn.setRequestProperty("Cookie", cookiestxt);
				}
				catch (Exception e1) {
					Log.e("AMS", "Error !!!: " + e1.getMessage());
				}

				response = conn.getInputStream();
			}
			catch (UnsupportedEncodingException e1) {
				Log.e("UnsupportedEncoding", ((e1.getMessage() != null) ? e1.getMessage() : "null"));
				e1.printStackTrace();
				return null;
			}
			catch (IllegalStateException e1) {
				Log.e("IllegalStateException", ((e1.getMessage() != null) ? e1.getMessage() : "null"));
				e1.printStackTrace();
				return null;
			}
			catch (IOException e1) {
				Log.e("IOException", ((e1.getMessage() != null) ? e1.getMessage() : "null"));
				e1.printStackTrace();
				return null;
			}
			catch (Exception e) {
				Log.e("Exception", ((e.getMessage() != null) ? e.getMessage() : "null"));
				e.printStackTrace();
				return null;
			}

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(response, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				response.close();

				return sb.toString();
			}
			catch (Exception e) {
				Log.e("StringBuilding", "Error converting result " + ((e.getMessage() != null) ? e.getMessage() : "null"));
				return null;
			}
			finally {
				try {
					response.close();
				}
				catch (IOException e) {
				}
				conn.disconnect();
			}

		}

		@Override
		protected void onPostExecute(String result) {
			// A failed load leaves the list unchanged, and the flag and layout are still reset
			// below.
			if (result == null) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					Toast.makeText(getActivity(), "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
				}
			}
			else {
				// Clearing before itemsBefore is computed makes a top refresh fall through to
				// notifyDataSetChanged, so every row is rebound.
				if (refreshFromTop) {
					adapter.items.clear();
				}
				boolean itemsBefore = (adapter.items.size() > 0); // Check if the adapter has items before adding the new ones
				int newItemsCount = 0;
				try {
					JSONObject json = new JSONObject(result);
					// If "max_results" or "panos" is missing, the JSONException skips adding
					// anything and newItemsCount stays 0.
					int maxResults = json.getInt("max_results");
					JSONArray jArray = json.getJSONArray("panos");
					if (json.has("user")) {
						userInfo = new UserProfile(json.getJSONObject("user"));
					}
					else {
						userInfo = null;
					}
					// If parsing fails partway through the array, the items already added remain
					// and are counted, so the notified range still covers them.
					if (jArray != null && (jArray.length() > 0 || maxResults > 0)) {
						adapter.setMaxResults(maxResults);
						newItemsCount = 0;
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject item = jArray.getJSONObject(i);
							String id = item.getString("publicid");
							adapter.items.add(new Panorama(item));
							newItemsCount++;
						}
					}
				}
				catch (Exception e) {
					Log.e("", "LoadPanosAsyncTask:" + e.getMessage());
					e.printStackTrace();
				}

				if (itemsBefore) { // Adapter had items before adding the new ones
					// New items sit at the end of the list. For example, 20 before and 10 new
					// notifies an insert starting at 20 with a count of 10.
					adapter.notifyItemRangeInserted(adapter.items.size() - newItemsCount, newItemsCount);
				}
				else { // Adapter did not have items before adding the new ones
					adapter.notifyDataSetChanged();
				}
			}

			// Reset on every outcome so that the next swipe can start a load.
			loading = false;
			swipeRefreshLayout.setRefreshing(false);
			swipeRefreshLayout.setEnabled(true);

			// Before any page succeeds, maxResults is still 0, so even an empty list locks the
			// swipe direction to TOP; a shorter list (after a reload from the top) offers the
			// bottom again.
			if (adapter.items.size() >= adapter.getMaxResults()) {
				swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
			} else {
				swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
			}
		}

		/**
		 * Must be called before executeOnExecutor, because doInBackground reads this flag to
		 * choose the URL.
		 */
		public void setRefreshFromTop(boolean refreshFromTop) {
			this.refreshFromTop = refreshFromTop;
		}
	}
	
	private interface ItemClickListener {
		public void onItemClick(View view, int position);
	}
	
	private interface ItemButtonListener {
		/**
		 * The position is the row index taken from the button's tag.
		 */
		public void onButtonClick(View button, int id, final int position);
	}
}

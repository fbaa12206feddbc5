/*
 * Shows a public feed of panorama and follow notifications downloaded over HTTPS in a RecyclerView
 * inside a SwipyRefreshLayout. A swipe at the top reloads the list and a swipe at the bottom
 * appends to it. The first automatic load starts 300 ms after the fragment is both visible and has
 * a view, from either setUserVisibleHint or onCreateView. LoadFeedTask sends the stored cookies,
 * parses the JSON into Notification items held by FeedAdapter, and then re-enables the refresh
 * layout. Each load path checks and sets the shared loading flag on the main thread, so a second
 * feed load is not started while one is running. Button touches on a panorama row pass through
 * touchListener to actionListener, which starts VoteTask or FavoriteTask, shares a link, or opens
 * the report screen; those tasks change the Panorama in place and rebind the row.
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
import android.os.Handler;
import android.text.TextUtils;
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
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welletor.panorama.R;

import app.nearme.AppSettings;
import app.nearme.Panorama;
import com.squareup.picasso.Picasso;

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
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicFeedFragment extends Fragment {
	/**
	 * Feed endpoint read with a plain GET by LoadFeedTask, which sends the saved cookies with it.
	 */
	private String feedUrl = "https://www.panofeed.example/api/browse/feed2/";
	/**
	 * Avatar URL pattern filled with an owner's public id, the ppe id and a pixel height: 256 for
	 * the panorama owner's picture and 128 for the two follow-row avatars.
	 */
	private String imageUrlFormat = "https://static.panofeed.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
	/**
	 * FavoriteTask posts here when the panorama is not yet a favorite, and posts to
	 * removeFavoriteUrl when it already is.
	 */
	private String addFavoriteUrl = "https://www.panofeed.example/api/edit/addfav/";
	private String removeFavoriteUrl = "https://www.panofeed.example/api/edit/remfav/";
	private SwipyRefreshLayout refreshLayout;
	private RecyclerView recyclerView;
	private FeedAdapter feedAdapter;
	/**
	 * Formats panorama creation times, which arrive in seconds and are multiplied by 1000 before
	 * formatting; it uses the default locale and time zone.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * Display density captured in onCreate and passed to dpToPx when the name text margins are
	 * set.
	 */
	private float screenDensity;
	/**
	 * Set when the fragment is reported visible before its view exists; onCreateView clears it and
	 * starts the delayed first load.
	 */
	private boolean pendingLoad;
	/**
	 * True from the moment a load is scheduled or started until LoadFeedTask.onPostExecute; each
	 * trigger checks it to avoid overlapping feed loads.
	 */
	private boolean loading;
	/**
	 * True from onCreate until the first automatic load has been scheduled by either
	 * setUserVisibleHint or onCreateView.
	 */
	private boolean firstLoad;
	private SensorManager sensorManager;
	private Sensor gyroscope;
	/**
	 * Zero means no gyroscope event has arrived yet; the listener sets it once, on the first
	 * event.
	 */
	private long lastSensorTime = 0;

	/**
	 * Built the first time a signed-out user taps favorite, then reused, so repeated taps show the
	 * same dialog instance.
	 */
	AlertDialog.Builder dialogBuilder;
	AlertDialog dialog;

	/**
	 * Pairs with onResume so gyroscope events, and the tilt they add to PartialImageView, stop
	 * while the fragment is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();

		Log.e("rmh", "public feed pause");

		// Unregister the listener
		sensorManager.unregisterListener(sensorListener);
	}
	
	/**
	 * Registers the gyroscope at the fastest rate, so tilt keeps accumulating in PartialImageView
	 * while the fragment is resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		sensorManager.registerListener(sensorListener, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);	
	}

	/**
	 * Only a report of becoming visible does anything. With a view it schedules the first
	 * automatic load once; without a view it defers to onCreateView through pendingLoad.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Only start loading once the view is created (getView() is not null)
		if (isVisibleToUser) {
			if (getView() != null) {
				// load only the first time the fragment becomes visible
				if (firstLoad) {
					firstLoad = false;

					// wait 300 ms before setting SwipyRefreshLayout refreshing and starting the load
					refreshLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Checked again after the delay because a swipe refresh may have
							// started a load during the 300 ms.
							if (!loading) {
								loading = true;

								refreshLayout.setRefreshing(true);

								// Disable to refreshLayout to never fire while we are loading
								// This is going to be turned back on in onPostExecute of the LoadFeedTask
								refreshLayout.setEnabled(false);

								// THREAD_POOL_EXECUTOR lets the load run alongside other
								// AsyncTasks instead of queueing behind them on the serial default
								// executor.
								new LoadFeedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					}, 300);
				}
			} else {
				// view is not yet created, so, request that we set it refreshing as soon as it is created
				pendingLoad = true;
			}
		}
	}
	
	/**
	 * Resolves the sensor, date format and density before any view is built, and arms firstLoad
	 * for the first visibility report.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("rmh", "public oncreate");

		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		
		dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");	
		screenDensity = getActivity().getResources().getDisplayMetrics().density;
		firstLoad = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("rmh", "public oncreate view");
		View view = inflater.inflate(R.layout.nearme_gallery_fragment, container, false);
		
		refreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipeRefreshLayoutNearmeGallery);
		
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewNearmeGallery);
		
		feedAdapter = new FeedAdapter(getActivity());
		// The screen width in pixels sets each panorama frame's size (height = width / 2.5) and
		// the size of the scaled image that is requested.
		feedAdapter.setWidth(getActivity().getResources().getDisplayMetrics().widthPixels);
		
		recyclerView.setAdapter(feedAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		// A swipe from the top reloads and replaces the list; a swipe from the bottom appends the
		// server's response after the current items.
		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				if (!loading) {
					loading = true;
					
					// Disable to refreshLayout to never fire while we are loading
					// This is going to be turned back on in onPostExecute of the LoadFeedTask
					refreshLayout.setEnabled(false);
					
					LoadFeedTask task = new LoadFeedTask();
					
					if (direction == SwipyRefreshLayoutDirection.TOP) {
						// Only a top swipe clears; for example, a bottom swipe with 20 items shown
						// adds the new rows from index 20 onward.
						task.setClearExisting(true);
					}
					
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
		
		if (pendingLoad) {
			// firstLoad is cleared too, so a later visibility report does not schedule a second
			// automatic load.
			pendingLoad = false;
			firstLoad = false;

			Log.e("rmh", "before postDelayed");
			
			// Wait 300 ms before setting SwipyRefreshLayout refreshing
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.e("rmh", "after postDelayed");
					
					if (!loading) {
						loading = true;
						
						refreshLayout.setRefreshing(true);
						
						// Disable to refreshLayout to never fire while we are loading
						// This is going to be turned back on in onPostExecute of the LoadFeedTask
						refreshLayout.setEnabled(false);
						
						Log.e("rmh", "call load on createview");
						
						new LoadFeedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}					
				}
			}, 300);
		}
		
		return view;
	}
	
	/**
	 * Holds the Notification list that the tasks and listeners read by adapter position. It
	 * renders two row types: 0 for panorama notifications and 1 for follow notifications.
	 */
	private class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private ArrayList<Notification> items;
		private LayoutInflater inflater;
		private int width;
		/**
		 * Total reported by the server in max_results; it stays 0 until a parse succeeds and is
		 * compared with the list size to decide whether bottom swipes stay enabled.
		 */
		private int maxResults;
		
		public FeedAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			items = new ArrayList<Notification>();
		}
		
		public int getMaxResults() {
			return maxResults;
		}
		
		public void setWidth(int w) {
			width = w;
		}
		
		public void setMaxResults(int max) {
			maxResults = max;
		}
		
		@Override
		public int getItemCount() {
			return items.size();
		}
		
		@Override
		public int getItemViewType(int position) {
			Notification notification = items.get(position);
			
			return (notification.getNotificationType() == Notification.NotificationType.favorited_panorama ||
					notification.getNotificationType() == Notification.NotificationType.uploaded_panorama ||
					notification.getNotificationType() == Notification.NotificationType.uploaded_favorited_panorama) ? 0 : 1;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
			final Notification notification = items.get(position);			
			int type = getItemViewType(position);
			
			if (type == 0) {
				final PanoViewHolder holder = (PanoViewHolder)viewHolder;
				
				String name = notification.getPanorama().getName();
				
				// A null or empty panorama name is shown as "Untitled".
				if (name == null || name.equals("")) {
					name = "Untitled";
				}

				// Seconds times 1000L gives milliseconds in long arithmetic; for example,
				// 1500000000 becomes 1500000000000.
				String dateText = dateFormat.format(notification.getPanorama().getCreationTime() * 1000L);
				
				holder.dateText.setText(dateText);
				holder.nameText.setText(name);
				holder.panoImage.setVisibility(View.VISIBLE);
				
				String username;
				
				// With no owner username the avatar is made INVISIBLE and its click listener is
				// removed, so a recycled holder cannot open an earlier row's profile.
				if (AppSettings.isBlank(notification.getPanorama().getOwnerUsername())) {
					holder.profileImage.setVisibility(View.INVISIBLE);
					holder.profileImage.setOnClickListener(null);
				
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.nameText.getLayoutParams();

					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					// An anchor of 0 cancels a rule, so the two branches move nameText between
					// parent-left and right-of-avatar anchoring.
					params.addRule(RelativeLayout.RIGHT_OF, 0);
					// At density 2.0 this gives 28 px (14 * 2 + 0.5 = 28.5, truncated).
					params.leftMargin = dpToPx(14, screenDensity);

					holder.nameText.setLayoutParams(params);
				} else {			
					holder.profileImage.setVisibility(View.VISIBLE);
					holder.profileImage.setImageResource(R.drawable.profile);
	
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.nameText.getLayoutParams();
					
					params.addRule(RelativeLayout.RIGHT_OF, holder.profileImage.getId());
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					params.leftMargin = dpToPx(4, screenDensity);
					
					holder.nameText.setLayoutParams(params);
					
					// Picasso shows the profile drawable until the owner's 256-pixel avatar
					// arrives.
					Picasso.with(getActivity()).load(String.format(imageUrlFormat, notification.getPanorama().getOwnerPublicId(), notification.getPanorama().getOwnerPpeId(), 256)).placeholder(R.drawable.profile).into(holder.profileImage);
		
					holder.profileImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							userClickListener.onUserClick(v, position, 1);
						}
					});
				}

				// The byline depends on the type: an uploader with a blank name gives an empty
				// byline, a favorite names the user who favorited it, and the combined type names
				// both users.
				if (notification.getNotificationType() == Notification.NotificationType.uploaded_panorama) {
					username = notification.getActionOfType(Action.ActionType.upl_pan).getUser().getUsername();
					username = AppSettings.isBlank(username) ? "" : getString(R.string.uploaded_by, username);

				} else if (notification.getNotificationType() == Notification.NotificationType.favorited_panorama) {
					username = notification.getActionOfType(Action.ActionType.fav_pan).getUser().getUsername();
					username = getString(R.string.favorited_by, username);
				} else {
					username = notification.getActionOfType(Action.ActionType.upl_pan).getUser().getUsername();
					String username2 = notification.getActionOfType(Action.ActionType.fav_pan).getUser().getUsername();
					username = getString(R.string.by_favorited_by, username, username2);
				}

				holder.byLine.setText(username);
	
				// Requests an image the size of the frame; for example, a 1080-pixel width asks
				// for 1080 x 432.
				Picasso.with(getActivity()).load(notification.getPanorama().getScaledImageUrl(width, (int)Math.round((double)width / 2.5))).into(holder.panoImage);
				
				holder.panoImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						panoClickListener.onItemClick(v, position);
					}
				});
				
				// vote button
				holder.upvoteButton.setEnabled(true);
				holder.upvoteButton.setAlpha(1.0f);
				holder.upvoteButton.setImageResource((notification.getPanorama().getCurrentVote() == 1) ? R.drawable.upok : R.drawable.up);

				// favorite button
				holder.favoriteButton.setEnabled(true);
				holder.favoriteButton.setAlpha(1.0f);
				holder.favoriteButton.setImageResource((notification.getPanorama().isUserFavorite()) ? R.drawable.favok : R.drawable.fav);
				
				// upvote button
				holder.upvoteButton.setOnTouchListener(touchListener);
				// The tag carries the bind-time adapter position, which touchListener reads on
				// ACTION_UP and passes to actionListener.
				holder.upvoteButton.setTag(new Integer(position));
				
				// favorite button
				holder.favoriteButton.setOnTouchListener(touchListener);
				holder.favoriteButton.setTag(new Integer(position));
				
				// share button
				holder.shareButton.setOnTouchListener(touchListener);
				holder.shareButton.setTag(new Integer(position));

				// report button
				holder.reportButton.setOnTouchListener(touchListener);
				holder.reportButton.setTag(new Integer(position));
			} else if (type == 1) {
				UserViewHolder holder = (UserViewHolder)viewHolder;
				// The first user comes from the fav_usr action and the second is the
				// notification's target user; both must be present for this row type.
				Action fav = notification.getActionOfType(Action.ActionType.fav_usr);
				String username1 = fav.getUser().getUsername();
				String euid1 = fav.getUser().getPpeId();
				String uuid1 = fav.getUser().getPublicId();
				String username2 = notification.getTargetUser().getUsername();
				String euid2 = notification.getTargetUser().getPpeId();
				String uuid2 = notification.getTargetUser().getPublicId();
				
				// The placeholder is set first in both branches, so a recycled avatar never shows
				// a previous user while Picasso loads the new one.
				if (euid1 == null || euid1.isEmpty()) {
					holder.avatarImage1.setImageResource(R.drawable.profile);
				} else {
					holder.avatarImage1.setImageResource(R.drawable.profile);
					Picasso.with(getActivity()).load(String.format(imageUrlFormat, uuid1, euid1, 128)).placeholder(R.drawable.profile).into(holder.avatarImage1);
				}
				
				if (euid2 == null || euid2.isEmpty()) {
					holder.avatarImage2.setImageResource(R.drawable.profile);
				} else {
					holder.avatarImage2.setImageResource(R.drawable.profile);
					Picasso.with(getActivity()).load(String.format(imageUrlFormat, uuid2, euid2, 128)).placeholder(R.drawable.profile).into(holder.avatarImage2);
				}
				
				holder.avatarImage1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Code 3 selects the fav_usr action's user in userClickListener.
						userClickListener.onUserClick(v, position, 3);
					}
				});
				
				holder.avatarImage2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Code 2 selects the target user in userClickListener.
						userClickListener.onUserClick(v, position, 2);
					}
				});
				
				// The text is written as "<username> followed" and is not taken from a string
				// resource.
				holder.usernameText1.setText(username1 + " followed");
				holder.usernameText2.setText(username2);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			
			switch (viewType) {
				case 0:
				{
					View view = inflater.inflate(R.layout.feed_gallery_pano_item, parent, false);
					holder = new PanoViewHolder(view);
					((PanoViewHolder)holder).setItemWidth(width);
				}
				break;
				
				case 1:
				{
					View view = inflater.inflate(R.layout.feed_gallery_user_item, parent, false);
					holder = new UserViewHolder(view);
				}
			}
			
			return holder;
		}
	}
	
	/**
	 * Caches the views of a panorama row so onBindViewHolder does not repeat findViewById.
	 */
	private class PanoViewHolder extends RecyclerView.ViewHolder {
		PartialImageView panoImage;
		TextView nameText;
		TextView dateText;
		TextView byLine;
		CircularImageView profileImage;
		FrameLayout frameLayout;
		ImageButton upvoteButton;
		ImageButton favoriteButton;
		ImageButton shareButton;
		ImageButton reportButton;

		public PanoViewHolder(View view) {
			super(view);

			RelativeLayout relativeLayoutRoot = (RelativeLayout)view.findViewById(R.id.relativeLayoutRootFeedGalleryPanoItem);
			frameLayout = (FrameLayout)view.findViewById(R.id.frameLayoutPanoFeedGalleryPanoItem);
			panoImage = (PartialImageView)frameLayout.findViewById(R.id.partialImageViewPanoFeedGalleryPanoItem);
			profileImage = (CircularImageView)view.findViewById(R.id.circularImageViewFeedGalleryPanoItem);
			LinearLayout linearLayoutButtons = (LinearLayout)view.findViewById(R.id.linearLayoutButtonsFeedGalleryPanoItem);
			byLine = (TextView)view.findViewById(R.id.textViewUsernameFeedGalleryPanoItem);
			dateText = (TextView)view.findViewById(R.id.textViewDateFeedGalleryPanoItem);
			nameText = (TextView)view.findViewById(R.id.textViewNameFeedGalleryPano);
			upvoteButton = (ImageButton)view.findViewById(R.id.imageButtonUpvoteFeedItemPanorama);
			favoriteButton = (ImageButton)view.findViewById(R.id.imageButtonFavoriteFeedItemPanorama);
			shareButton = (ImageButton)view.findViewById(R.id.imageButtonShareFeedItemPanorama);
			reportButton = (ImageButton)view.findViewById(R.id.imageButtonReportFeedItemPanorama);
		}
		
		/**
		 * Keeps the frame at a 2.5:1 ratio: a width of 1080 gives a height of 432, which matches
		 * the image size requested in onBindViewHolder.
		 */
		public void setItemWidth(int width) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
			
			params.width = width;
			params.height = Math.round((float)width / (float)2.5);

			frameLayout.setLayoutParams(params);
		}
	}
	
	/**
	 * Caches the two avatars and two name labels of a follow row.
	 */
	private class UserViewHolder extends RecyclerView.ViewHolder {
		CircularImageView avatarImage1;
		CircularImageView avatarImage2;
		TextView usernameText1;
		TextView usernameText2;

		public UserViewHolder(View view) {
			super(view);

			RelativeLayout relativeLayoutRoot = (RelativeLayout)view.findViewById(R.id.relativeLayoutRootFeedGalleryPanoItem);
			avatarImage1 = (CircularImageView)view.findViewById(R.id.circularImageView1FeedGalleryUserItem);
			avatarImage2 = (CircularImageView)view.findViewById(R.id.circularImageView2FeedGalleryUserItem);
			usernameText1 = (TextView)view.findViewById(R.id.textViewUsername1FeedGalleryUserItem);
			usernameText2 = (TextView)view.findViewById(R.id.textViewUsername2FeedGalleryUserItem);
		}
	}
	
	/**
	 * Fetches the feed body as a string in the background, returning null on any failure. On the
	 * main thread it merges the parsed items into feedAdapter and resets the refresh state.
	 */
	private class LoadFeedTask extends AsyncTask<Void, Integer, String> {
		/**
		 * False unless the onRefresh listener sets it for a top swipe.
		 */
		boolean clearExisting;
		
		@Override
		protected void onPreExecute() {
			if (getActivity() == null) {
				cancel(true);
			} else {
				Log.e("rmh", "onPreExecute publicfeed" + getActivity());
				loading = true;
			}
		}
		
		protected String doInBackground(Void... voids) {
			String text;
			URL url;
			InputStream is = null;
			String urlText = feedUrl;
			BufferedReader reader;
			StringBuilder sb;
			HttpsURLConnection urlConnection = null;
			String cookies = "";
			
			try {
				CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
				
        		SharedPreferences settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, 0);
    	   	 		
    		    // The saved cookie strings are joined with ";" into one Cookie header in the set's
    		    // iteration order; for example, {"a=1", "b=2"} becomes "a=1;b=2". A missing set
    		    // gives an empty header.
    		    Set<String>mdcookies = settings.getStringSet("dmdcookies", null);

    		    if (mdcookies == null) {
    		    	mdcookies = new HashSet<String>();
    		    }
    		    
    		    cookies = TextUtils.join(";", mdcookies);
				
				url = new URL(urlText);

				try {
					urlConnection = (HttpsURLConnection)url.openConnection();
	    			urlConnection.setRequestProperty("Cookie", cookies);
				} catch (Exception e) {
					Log.e("AMS", "Error !!!: " + e.getMessage());
				}
				
				is =  urlConnection.getInputStream();
			} catch(UnsupportedEncodingException e) {
				// Each failure before the response stream opens returns null, and onPostExecute
				// turns null into the connection toast.
				text = e.getMessage();
				Log.e("UnsupportedEncoding", text != null ? text : "null");
				e.printStackTrace();
				return null;
			} catch(IllegalStateException e) {
				text = e.getMessage();
				Log.e("IllegalStateException", text != null ? text : "null");
				e.printStackTrace();
				return null;
			} catch(IOException e) {
				text = e.getMessage();
				Log.e("IOException", text != null ? text : "null");
				e.printStackTrace();
				return null;
			} catch(Exception e) {
				text = e.getMessage();
				Log.e("Exception", text != null ? text : "null");
				e.printStackTrace();
				return null;
			}
	
			// read the response
			try {
				// ISO-8859-1 maps each byte to one char. readLine strips line endings and the loop
				// appends "\n" after each line, so the text ends with a newline.
				reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
	
				sb = new StringBuilder();
	
				String line = null;
	
				while((line = reader.readLine()) != null){
					sb.append(line + "\n");
				}
	
				is.close();
	
				text = sb.toString();
			} catch(Exception e) {
				text = e.getMessage();
				Log.e("StringBuilding", "Error converting result " + (text != null ? text : "null"));
				
				return null;
			} finally {
				// This runs on both the success and error paths, releasing the stream and the
				// connection.
				try {
					is.close();
				} catch (IOException e) {
				}
				urlConnection.disconnect();
			}
	
			return text;
		}

		/**
		 * Runs on the main thread. A null result only shows a toast, while a string is parsed;
		 * both paths then clear loading, stop the spinner, re-enable the layout and choose the
		 * allowed swipe direction.
		 */
		protected void onPostExecute(String result) {
			if (null == result) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					Toast.makeText(getActivity(), "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
				}
			} else {
				if (clearExisting) {
					// Clearing happens only after a successful download, so a failed top refresh
					// keeps the old list on screen.
					feedAdapter.items.clear();
				}
				
				String text;
				JSONObject json;
				JSONArray jsonArray;
				int newItems = 0;
				
				// Measured after any clearing: true means rows remain, so this load appends and
				// only the new range at the end is announced.
				boolean addToTop = (feedAdapter.items.size() > 0);
				
				try {
					json = new JSONObject(result);
					// A missing max_results or feed key throws, which the catch below logs; the
					// list then keeps whatever it held.
					int maxResults = json.getInt("max_results");
					
					jsonArray = json.getJSONArray("feed");
					
					// An empty feed with max_results of 0 leaves maxResults and the list
					// unchanged.
					if (jsonArray != null && (jsonArray.length() > 0 || maxResults > 0)) {
						feedAdapter.setMaxResults(maxResults);
						
						JSONObject jsonObject;
						
						for (int i = 0; i < jsonArray.length(); i++) {
							jsonObject = jsonArray.getJSONObject(i);
							
							Notification feedItem = new Notification(jsonObject);
							
							feedAdapter.items.add(feedItem);
							newItems++;
							
							if (i == 0 && getActivity() != null) {
								// Store the id of the first feed item
								SharedPreferences sp = getActivity().getSharedPreferences("DMDPref", 0);
								
								if (sp != null) {
									SharedPreferences.Editor editor = sp.edit();
									editor.putString("LastPublicFeedID", feedItem.getItemId());
									editor.commit();
								}
							}
						}
						
						AppSettings.newFeedItemCount = 0;
					}
				} catch (Exception e) {
					// If parsing fails partway, items added before the error stay in the list and
					// newItems still counts them, so the notify call below covers them.
					text = e.getMessage();
					Log.e("", "LoadPanosAsyncTask:" + text);
					e.printStackTrace();
				}
				
				if (addToTop) {
					// For example, 20 existing rows plus 10 new ones makes the size 30, giving
					// notifyItemRangeInserted(20, 10).
					feedAdapter.notifyItemRangeInserted(feedAdapter.items.size() - newItems, newItems);
				} else {
					feedAdapter.notifyDataSetChanged();
				}
				
				AppSettings.newFeedItemCount = 0;
			}
			
			loading = false;
			
			refreshLayout.setRefreshing(false);
			
			// Enable refreshLayout now
			refreshLayout.setEnabled(true);
			
			// Once every result is loaded only top swipes are allowed; for example, 30 of 50 keeps
			// BOTH. While maxResults is still 0, any size passes and only TOP is allowed.
			if (feedAdapter.items.size() >= feedAdapter.getMaxResults()) {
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
	 * Handles the press feedback for the four row buttons: down dims the button to 0.5, cancel
	 * restores it, and up restores it and dispatches the button id and tagged position. Other
	 * actions return false.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				{
					v.setAlpha(0.5f);
					return true;
				}
				
				case MotionEvent.ACTION_CANCEL:
				{
					v.setAlpha(1.0f);
					return true;
				}

				case MotionEvent.ACTION_UP:
				{
					v.setAlpha(1.0f);
					actionListener.onActionClick(v, v.getId(), (Integer)v.getTag());
					return true;
				}
			}
			return false;
		}
	};
	
	/**
	 * Dispatches by button id. Vote and favorite disable and dim the button until their task
	 * rebinds the row; share and report start activities right away.
	 */
	private OnActionClickListener actionListener = new OnActionClickListener() {
		@Override
		public void onActionClick(View v, int actionId, int position) {
			switch (actionId)
			{
				case R.id.imageButtonUpvoteFeedItemPanorama:
					v.setEnabled(false);
					v.setAlpha(0.5f);
					// Arguments must follow VoteTask's order: position, public id, the isUpvote
					// flag (false here) and the new value. The value toggles, so a current vote of
					// 0 sends 1 and any other vote sends 0.
					new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, feedAdapter.items.get(position).getPanorama().getPublicId(), false, feedAdapter.items.get(position).getPanorama().getCurrentVote() == 0 ? 1 : 0);
				break;
				
				case R.id.imageButtonFavoriteFeedItemPanorama:
					// A signed-out user gets the sign-in dialog and no request is sent. The
					// sign-in button starts AccountActivity for a result with request code 24.
					if (!AppSettings.loggedIn) {
						if (dialogBuilder == null || dialog == null)
						{
							dialogBuilder = new AlertDialog.Builder(getActivity())
							.setMessage(R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites)
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									PublicFeedFragment.this.dialog.dismiss();
								}
							})
							.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(getActivity(), AccountActivity.class);
									intent.putExtra("started_for_result", true);
									startActivityForResult(intent, 24);
									PublicFeedFragment.this.dialog.dismiss();
								}
							});
							
							dialog = dialogBuilder.create();
						}

						dialog.show();
						
						v.setAlpha(1.0f);
						
						return;
					}
					
					v.setEnabled(false);
					v.setAlpha(0.5f);
					// Posts to the remove endpoint when the panorama is already a favorite, and
					// otherwise to the add endpoint.
					new FavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, (feedAdapter.items.get(position).getPanorama().isUserFavorite()) ? removeFavoriteUrl : addFavoriteUrl, feedAdapter.items.get(position).getPanorama().getPublicId());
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
	 * Opens a profile for a user code: 1 is the panorama owner, 2 the target user and 3 the
	 * fav_usr action's user. Any other code starts the activity without extras.
	 */
	private OnUserClickListener userClickListener = new OnUserClickListener() {
		@Override
		public void onUserClick(View v, int position, int user) {
			Intent intent = new Intent(getActivity(), ProfileBrowserActivity.class);
			switch (user)
			{
				case 1:
					intent.putExtra("username", feedAdapter.items.get(position).getPanorama().getOwnerUsername());
					intent.putExtra("user_id", feedAdapter.items.get(position).getPanorama().getOwnerPublicId());
				break;
				
				case 2:
					intent.putExtra("username", feedAdapter.items.get(position).getTargetUser().getUsername());
					intent.putExtra("user_id", feedAdapter.items.get(position).getTargetUser().getPublicId());
				break;
				
				case 3:
					intent.putExtra("username", feedAdapter.items.get(position).getActionOfType(Action.ActionType.fav_usr).getUser().getUsername());
					intent.putExtra("user_id", feedAdapter.items.get(position).getActionOfType(Action.ActionType.fav_usr).getUser().getPublicId());
				break;
			}
			
			startActivity(intent);
		}
	};
	
	private OnPanoClickListener panoClickListener = new OnPanoClickListener() {
		@Override
		public void onItemClick(View v, int position) {
			// Opens the panorama detail screen, passing the Panorama object itself as an extra and
			// marking it as not local.
			Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
			intent.putExtra("is_local", false);
			intent.putExtra("panorama_item", feedAdapter.items.get(position).getPanorama());
			intent.putExtra("show_user_picture", true);
			startActivity(intent);
		}
	};

	/**
	 * Posts a vote and, when the flag is false and the server reports success, updates the
	 * Panorama's vote and count in place. The execute arguments must be an Integer, a String, a
	 * Boolean and an Integer, in that order, to match the casts.
	 */
	private class VoteTask extends AsyncTask<Object, Void, String> {
		Integer position;
		String publicId;
		Boolean isUpvote;
		Integer value;

		@Override
		protected void onPreExecute() {

		}

		protected String doInBackground(Object... params) {
			String text;
			String voteUrl = "https://www.panofeed.example/api/vote/";
			URL url;
			InputStream is = null;
			HttpsURLConnection urlConnection = null;
			String cookies = "";
			position = (Integer)params[0];
			publicId = (String)params[1];
			isUpvote = (Boolean)params[2];
			value = (Integer)params[3];

			try {
				CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

				SharedPreferences settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, 0);

				Set<String>mdcookies = settings.getStringSet("dmdcookies", null);

				if (mdcookies == null) {
					mdcookies = new HashSet<String>();
				}

				cookies = TextUtils.join(";", mdcookies);

				// For example, publicid=abc&on=p&value=1. "on" is "u" when isUpvote is true and
				// "p" otherwise.
				String urlParameters = "publicid=" + publicId + "&on=" + ((isUpvote) ? "u" : "p") + "&value=" + value.toString();

				url = new URL(voteUrl);

				urlConnection = (HttpsURLConnection) url.openConnection();           
				urlConnection.setRequestMethod("POST");
				// writeBytes writes one byte per char, so the string length equals the number of
				// bytes sent.
				urlConnection.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConnection.setRequestProperty("Cookie", cookies);

				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);

				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				// A write failure disconnects and rethrows to the IOException handler, which
				// returns null; the writer is closed either way.
				try {
					wr.writeBytes(urlParameters);
				} catch (IOException e) {
					urlConnection.disconnect();
					throw e;
				} finally {
					wr.close();
				}

				is =  urlConnection.getInputStream();
			} catch(UnsupportedEncodingException e) {
				text = e.getMessage();
				Log.e("UnsupportedEncoding", text != null ? text : "null");
				e.printStackTrace();
				return null;
			} catch(IllegalStateException e) {
				text = e.getMessage();
				Log.e("IllegalStateException", text != null ? text : "null");
				e.printStackTrace();
				return null;
			} catch(IOException e) {
				text = e.getMessage();
				Log.e("IOException", text != null ? text : "null");
				e.printStackTrace();
				return null;
			} catch(Exception e) {
				text = e.getMessage();
				Log.e("Exception", text != null ? text : "null");
				e.printStackTrace();
				return null;
			}

			// read the response
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);

				StringBuilder sb = new StringBuilder();

				String line = null;

				while((line = reader.readLine()) != null){
					sb.append(line + "\n");
				}

				is.close();

				text = sb.toString();
			} catch(Exception e) {
				text = e.getMessage();
				Log.e("StringBuilding", "Error converting result " + (text != null ? text : "null"));
				return null;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
				urlConnection.disconnect();
			}

			return text;
		}

		/**
		 * Local state changes only when "success" is present and true and the flag is false. The
		 * count moves with the new value: a sum of 7 becomes 8 for a vote and 6 for an unvote. An
		 * absent "success" shows a failure toast, and a false one shows nothing.
		 */
		protected void onPostExecute(String result) {
			if (null == result) {
				if (getActivity() != null)
					Toast.makeText(getActivity(), "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
			} else {
				try
				{
					JSONObject json = new JSONObject(result);
					boolean success = json.has("success");

					if (success)
					{
						if (json.getBoolean("success") && !isUpvote)
						{
							Panorama panorama = feedAdapter.items.get(position).getPanorama();

							if (panorama != null)
							{
								panorama.setCurrentVote(value);
								if (value == 1)
									panorama.setSumVotes(panorama.getSumVotes() + 1);
								else
									panorama.setSumVotes(panorama.getSumVotes() - 1);
							}
						}
					}
					else
						if (getActivity() != null)
							Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A true flag refreshes the options menu instead of the row. The call in
			// actionListener passes false, so its row is rebound, which re-enables the vote
			// button.
			if (isUpvote) {
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
			} else {
				feedAdapter.notifyItemChanged(position);
			}
		}
	}
	
	/**
	 * Adds or removes a favorite by posting the public id to the URL passed in. The execute
	 * arguments are the Integer position, the endpoint String and the public id String, in that
	 * order.
	 */
	private class FavoriteTask extends AsyncTask<Object, Void, String> {
		int position;
		String publicId;

		protected String doInBackground(Object... params) {
			String text;
			URL url;
			InputStream is = null;
			String cookies = "";
			position = (Integer)params[0];
			HttpsURLConnection urlConnection = null;
			String favoriteUrl = (String)params[1];
			publicId = (String)params[2];

			try {
				CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

				String urlParameters = "publicid=" + publicId;

				url = new URL(favoriteUrl);

				urlConnection = (HttpsURLConnection) url.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				SharedPreferences settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, 0);

				Set<String>mdcookies = settings.getStringSet("dmdcookies", null);

				if (mdcookies == null) {
					mdcookies = new HashSet<String>();
				}

				cookies = TextUtils.join(";", mdcookies);
				// Setting the Cookie header after the other headers still works, because it
				// happens before the output stream opens the connection.
				urlConnection.setRequestProperty("Cookie", cookies);

				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);

				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.close();

				is =  urlConnection.getInputStream();
			} catch(UnsupportedEncodingException e) {
				text = e.getMessage();
				Log.e("UnsupportedEncoding", text != null ? text : "null");
				e.printStackTrace();
				return null;
			} catch(IllegalStateException e) {
				text = e.getMessage();
				Log.e("IllegalStateException", text != null ? text : "null");
				e.printStackTrace();
				return null;
			} catch(IOException e) {
				text = e.getMessage();
				Log.e("IOException", text != null ? text : "null");
				e.printStackTrace();
				return null;
			} catch(Exception e) {
				text = e.getMessage();
				Log.e("Exception", text != null ? text : "null");
				e.printStackTrace();
				return null;
			}

			// read the response
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);

				StringBuilder sb = new StringBuilder();

				String line = null;

				while((line = reader.readLine()) != null){
					sb.append(line + "\n");
				}

				is.close();

				text = sb.toString();
			} catch(Exception e) {
				text = e.getMessage();
				Log.e("StringBuilding", "Error converting result " + (text != null ? text : "null"));
				return null;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
				urlConnection.disconnect();
			}

			return text;
		}

		protected void onPostExecute(String result) {
			if (null == result) {
				// isUserFavorite is still the old state here, since it only toggles on success. The
				// toast names the operation that was attempted.
				if (feedAdapter.items.get(position) != null) {
					if (feedAdapter.items.get(position).getPanorama().isUserFavorite()) {
						Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, feedAdapter.items.get(position).getPanorama().getName()), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, feedAdapter.items.get(position).getPanorama().getName()), Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				try {
					String message;
					JSONObject json = new JSONObject(result);
					
					boolean success = json.has("success");
					
					if (success) {
						// A present but false "success" skips this block without a toast; only the
						// rebind below runs.
						if (json.getBoolean("success")) {
							if (feedAdapter != null)
							{
								Panorama panorama = feedAdapter.items.get(position).getPanorama();
								
								if (panorama != null) {
									// A true result from toggleUserFavorite is reported as added.
									if (panorama.toggleUserFavorite()) {
										message = panorama.getName() + " " + getResources().getString(R.string.has_been_added_to_your_favorites);
										// The favorite count changes only for a signed-in user;
										// for example, 3 becomes 4 on an add and 2 on a remove.
										// favoritesChanged stays set for other screens to read.
										if (AppSettings.loggedIn)
											++AppSettings.numFavPanos;
									} else {
										message = panorama.getName() + " " + getResources().getString(R.string.has_been_removed_from_your_favorites);
										if (AppSettings.loggedIn)
											--AppSettings.numFavPanos;
									}
									
									FragmentActivity activity = getActivity();
									
									if (activity != null && !activity.isFinishing()) {
										Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
									}
									
									AppSettings.favoritesChanged = true;
								}
								
								feedAdapter.notifyItemChanged(position);
							}
						}
					} else {

						// When the response has no "success" key, the error toast is chosen from
						// the unchanged favorite state, as in the null-result path.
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
			}
			// Rebinding restores the favorite button whatever the outcome.
			feedAdapter.notifyItemChanged(position);
		}

		protected void onPreExecute() {

		}
	}
	
	private interface OnUserClickListener {
		public void onUserClick(View v, int position, int user);
	}
	
	private interface OnPanoClickListener {
		public void onItemClick(View v, int position);
	}
	
	private interface OnActionClickListener {
		public void onActionClick(View v, int actionId, int position);
	}
	
	/**
	 * Adding 0.5 before truncating rounds a positive result to the nearest pixel; for example, 4
	 * dp at density 2.625 gives 10.5 + 0.5 = 11.
	 */
	private int dpToPx(int dp, float screenDensity) {
		return (int)((dp * screenDensity) + 0.5);	
	}

	/**
	 * Shares a plain-text short link built from the public id through the system chooser.
	 */
	private void sharePanorama(String publicId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("target", "android");
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "http://short.panofeed.example/" + publicId);
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share_url_msg)));
	}

	/**
	 * Adds gyroscope readings to the static tilt fields of PartialImageView, which every instance
	 * shares.
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			// the first event only records the start time
			if (lastSensorTime == 0) {
				lastSensorTime = System.currentTimeMillis();
			} else {
				// After the first event, each event adds -y/175 to tiltX and -x/150 to tiltY, with
				// no scaling by the time between events. For example, y = 0.35 subtracts 0.002
				// from tiltX.
				float x = event.values[0];
				float y = event.values[1];

				PartialImageView.tiltX += -y / 175;
				PartialImageView.tiltY += -x / 150;
			}
		}
	};
}

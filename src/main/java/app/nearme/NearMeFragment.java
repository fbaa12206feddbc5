/*
 * Shows a scrolling list of panoramas taken near the device, fetched from a web API in pages of up
 * to ten. A top pull clears the list and asks for a location fix, requesting permission first on
 * API 23 and above. The location listener stores the fix and starts LoadPanosTask. A bottom pull
 * fetches the next page with the stored coordinates, without a new fix. The shared `loading` flag
 * keeps loads from overlapping, and the swipe layout stays disabled until a result, failure,
 * timeout or permission denial turns it back on. Row buttons start background tasks that send the
 * saved cookies and rebind the row when the server answers, while the gyroscope tilts the
 * previews.
 */
package app.nearme;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.welletor.panorama.R;
import com.welletor.panoraman.AccountActivity;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter, views and location objects are created in onCreate and onCreateView. All listeners
 * and tasks reach them through the enclosing instance, so they need those two methods to have run
 * first.
 */
public class NearMeFragment extends Fragment
{
	/// Constants and members
	private UserProfile currentUser;
	private SwipyRefreshLayout swipeRefresh;
	private RecyclerView recyclerView;
	private GalleryAdapter galleryAdapter;
	private SensorManager sensorManager;
	private Sensor gyroscope;
	/**
	 * Uses the device's default locale for month names. onBindViewHolder multiplies creation times
	 * by 1000 before formatting, because they arrive in seconds.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * Set in onCreate and consumed once, by the first setUserVisibleHint(true) that finds the view
	 * already created.
	 */
	private boolean pendingInitialLoad;
	/**
	 * Set when the fragment becomes visible before it has a view. onCreateView then starts the
	 * first load itself and clears pendingInitialLoad, so the load does not run twice.
	 */
	private boolean pendingRefresh;
	/**
	 * Screen density, read once in onCreate and used by scaleToPixels for the name margins in each
	 * row.
	 */
	private float density;
    /**
     * Created in onCreate, so it posts to the thread that ran onCreate. It schedules and cancels
     * locationTimeoutTask.
     */
    private Handler handler;
	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Last location fix. A bottom pull reuses it so the next page comes from the same place as the
	 * ones already shown.
	 */
	private double longitude;
	private double latitude;
	/**
	 * True from the start of a location request or page load until its result, failure or timeout.
	 * The refresh listener and the delayed first-load runnables do nothing while it is set.
	 */
	private boolean loading;
	/**
	 * Filled in as latitude, longitude, first index, end index, with Locale.US so the decimal
	 * separator is a dot. For example, latitude 48.85661, longitude 2.35222 and 20 loaded items
	 * give the path 48.8566/2.3522/20/30/.
	 */
	private String nearbyUrlFormat = "https://www.panosite.example/api/browse/nearby/%.4f/%.4f/%d/%d/";
	/**
	 * Filled in as owner public id, owner ppe id and image height in pixels. The adapter uses a
	 * height of 64 for avatars.
	 */
	private String imageUrlFormat = "https://static.panosite.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
	/**
	 * FavoriteTask posts to this URL or removeFavoriteUrl, chosen by the panorama's favorite state
	 * when the button is released.
	 */
	private String addFavoriteUrl = "https://www.panosite.example/api/edit/addfav/";
	private String removeFavoriteUrl = "https://www.panosite.example/api/edit/remfav/";
	/**
	 * Built the first time a signed-out user taps favorite, then reused. The dialog's button
	 * listeners dismiss it through the loginDialog field.
	 */
	AlertDialog.Builder dialogBuilder;
	AlertDialog loginDialog;
	/**
	 * Opens the detail screen with the tapped panorama passed as a Serializable extra. The
	 * position comes from the row's bind.
	 */
	private ItemClickListener onItemClickListener = new ItemClickListener()
	{
		@Override
		public void onItemClick(View view, int position)
		{
			Intent intent = new Intent(NearMeFragment.this.getActivity(), ImageDetailActivity.class);
			intent.putExtra("is_local", false);
			intent.putExtra("panorama_item", (Serializable)galleryAdapter.items.get(position));
			intent.putExtra("show_user_picture", true);
			NearMeFragment.this.startActivity(intent);
		}
	};
	/**
	 * Opens the owner's profile browser, passing the owner's username and public id from the
	 * panorama at the tapped position.
	 */
	private ItemClickListener onProfileClickListener = new ItemClickListener()
	{
		@Override
		public void onItemClick(View view, int position)
		{
			Intent intent = new Intent(NearMeFragment.this.getActivity(), ProfileBrowserActivity.class);
			intent.putExtra("username", ((Panorama)(galleryAdapter.items.get(position))).getOwnerUsername());
			intent.putExtra("user_id", ((Panorama)(galleryAdapter.items.get(position))).getOwnerPublicId());
			NearMeFragment.this.startActivity(intent);
		}
	};
	/**
	 * Gives the row buttons pressed feedback by dimming them on down. Only ACTION_UP runs an
	 * action, so a cancelled gesture just restores the alpha. Returning true consumes every
	 * handled event, so these buttons never get ordinary click callbacks.
	 */
	private View.OnTouchListener touchFeedbackListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					view.setAlpha(0.5f);
					return true;

				case MotionEvent.ACTION_UP:
					view.setAlpha(1.0f);
					// The row position comes from the Integer tag set in onBindViewHolder. The tag
					// is unboxed here, so a button without a tag would throw.
					actionListener.onItemAction(view, view.getId(), ((Integer)view.getTag()).intValue());
					return true;

				case MotionEvent.ACTION_CANCEL:
					view.setAlpha(1.0f);
					return true;
			}
			return false;
		}
	};
	/**
	 * Sends each row button to its action. It switches on the view's id rather than the id
	 * argument, but both carry the same value.
	 */
	private ItemActionListener actionListener = new ItemActionListener()
	{
		@Override
		public void onItemAction(View view, int id, int position)
		{
			switch(view.getId())
			{
				case R.id.imageButtonUpvoteNearmeGalleryItem:
					// The button stays disabled and dimmed until VoteTask's onPostExecute rebinds
					// the row, and onBindViewHolder turns it back on.
					view.setEnabled(false);
					view.setAlpha(0.5f);
					// The vote value toggles: a current vote of 0 sends 1, and any other value
					// sends 0. The false flag makes onPostExecute update this panorama's vote and
					// sum, not currentUser.
					new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, ((Panorama)(galleryAdapter.items.get(position))).getPublicId(), false, (((Panorama)(galleryAdapter.items.get(position))).getCurrentVote() == 0) ? 1 : 0);
					break;

				case R.id.imageButtonFavoriteNearmeGalleryItem:

					// Favorites need a signed-in user. Otherwise the sign-in dialog is shown and
					// no request is made.
					if(AppSettings.loggedIn)
					{
						view.setEnabled(false);
						view.setAlpha(0.5f);
						// Arguments are unpacked by index in FavoriteTask.doInBackground:
						// position, target URL, panorama public id.
						new FavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position,
							(((Panorama)(galleryAdapter.items.get(position))).isUserFavorite()) ? removeFavoriteUrl : addFavoriteUrl,
							((Panorama)(galleryAdapter.items.get(position))).getPublicId()
						);
					}
					else
					{
						if(dialogBuilder == null || loginDialog == null)
						{
							dialogBuilder = new AlertDialog.Builder(getActivity())
								.setMessage(R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites)
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { loginDialog.dismiss(); } })
								.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										Intent intent = new Intent(getActivity(), AccountActivity.class);
										intent.putExtra("started_for_result", true);
										// Opens the account screen with request code 25 and the
										// flag started_for_result.
										startActivityForResult(intent, 25);
										loginDialog.dismiss();
									}
								})
							;
							loginDialog = dialogBuilder.create();
						}
						loginDialog.show();
						// In this branch the button was never disabled, so only its alpha needs
						// restoring.
						view.setAlpha(1.0f);
					}
					break;

				case R.id.imageButtonShareNearmeGalleryItem:
					shareLink(((Panorama)(galleryAdapter.items.get(position))).getPublicId());
					break;

				case R.id.imageButtonReportNearmeGalleryItem:
					Intent intent = new Intent(getActivity(), ReportActivity.class);
					intent.putExtra("pano_id", ((Panorama)(galleryAdapter.items.get(position))).getPublicId());
					startActivity(intent);
					break;
			}
		}
	};
	/**
	 * Runs ten seconds after location updates were requested if no fix has arrived. On API 23 and
	 * above, updates are removed when either location permission is granted. It then
	 * re-enables the pull gesture and tells the user.
	 */
	private Runnable locationTimeoutTask = new Runnable()
	{
		@Override
		public void run()
		{
			if(getActivity() != null)
			{
				if(Build.VERSION.SDK_INT >= 23)
				{
					if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					{
						locationManager.removeUpdates(locationListener);
					}
				}
				loading = false;
				swipeRefresh.setRefreshing(false);
				swipeRefresh.setEnabled(true);
				Toast.makeText(getActivity(), R.string.could_not_get_your_location, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Zero means no gyroscope event has been seen yet. Nothing resets it, so only the first event
	 * after the fragment is created is skipped.
	 */
	private long lastSensorTimeMillis = 0;
	// Tilts the panorama previews with the gyroscope; the first event is skipped
	private SensorEventListener sensorListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if(lastSensorTimeMillis == 0)
				lastSensorTimeMillis = System.currentTimeMillis();
			else
			{
				float[] values = event.values;
				// Each event adds its raw angular rate, scaled down, to the static tilt shared by
				// every PartialImageView. The amount is not scaled by time. For example, values[1]
				// = 0.35 lowers tiltX by 0.002.
				PartialImageView.tiltX += -values[1] / 175.0f;
				PartialImageView.tiltY += -values[0] / 150.0f;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int i) {}
	};

	/// Inner classes
	private class GalleryItemHolder extends RecyclerView.ViewHolder
	{
		RelativeLayout rootLayout;
		FrameLayout panoFrame;
		PartialImageView panoView;
		CircularImageView profileImage;
		TextView usernameView;
		TextView dateView;
		TextView nameView;
		ImageButton upvoteButton;
		ImageButton favoriteButton;
		ImageButton shareButton;
		ImageButton reportButton;

		public GalleryItemHolder(View itemView)
		{
			super(itemView);
			rootLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutRootNearmeGalleryItem);
			panoFrame = (FrameLayout) itemView.findViewById(R.id.frameLayoutPanoNearmeGalleryItem);
			panoView = (PartialImageView) panoFrame.findViewById(R.id.partialImageViewPanoNearmeGalleryItem);
			profileImage = (CircularImageView) itemView.findViewById(R.id.circularImageViewNearmeGalleryItem);
			LinearLayout buttonsLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutButtonsNearmeGalleryItem);
			usernameView = (TextView) itemView.findViewById(R.id.textViewUsernameNearmeGalleryItem);
			dateView = (TextView) itemView.findViewById(R.id.textViewDateNearmeGalleryItem);
			nameView = (TextView) itemView.findViewById(R.id.textViewNameNearmeGallery);
			upvoteButton = (ImageButton) itemView.findViewById(R.id.imageButtonUpvoteNearmeGalleryItem);
			favoriteButton = (ImageButton) itemView.findViewById(R.id.imageButtonFavoriteNearmeGalleryItem);
			shareButton = (ImageButton) itemView.findViewById(R.id.imageButtonShareNearmeGalleryItem);
			reportButton = (ImageButton) itemView.findViewById(R.id.imageButtonReportNearmeGalleryItem);
		}

		/**
		 * Keeps the preview at a 2.5:1 ratio: a width of 1080 pixels gives a height of 432.
		 */
		public void resizePano(int width)
		{
			RelativeLayout.LayoutParams panoParams = (RelativeLayout.LayoutParams)panoFrame.getLayoutParams();
			panoParams.width = width;
			panoParams.height = Math.round((float)width / 2.5f);
			panoFrame.setLayoutParams(panoParams);
		}
	}

	/**
	 * The adapter owns the items list. The refresh listener and the tasks change it directly and
	 * then call the matching notify method.
	 */
	private class GalleryAdapter extends RecyclerView.Adapter<GalleryItemHolder>
	{
		private LayoutInflater inflater;
		private int width;
		/**
		 * The total count reported by the server. LoadPanosTask compares it with the item count to
		 * decide whether a bottom pull may load more.
		 */
		private int maxResults;

		public int getMaxResults()
		{
			return maxResults;
		}

		/**
		 * Indexed by adapter position, which the buttons' tags and the tasks use to find their
		 * panorama.
		 */
		private ArrayList<Panorama> items;

		public GalleryAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
			items = new ArrayList<>();
		}

		@Override
		public GalleryItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View itemView = inflater.inflate(R.layout.nearme_gallery_item, parent, false);
			GalleryItemHolder holder = new GalleryItemHolder(itemView);
			// Sizes the preview from the width set in onCreateView. setWidth must run before the
			// first holder is created.
			holder.resizePano(width);
			return holder;
		}

		@Override
		public void onBindViewHolder(final GalleryItemHolder holder, final int position)
		{
			// Recycled holders keep whatever the last bind set, so every view whose state differs
			// between rows is set again here.
			final Panorama item = this.items.get(position);

			holder.rootLayout.setSelected(false);
			String name = item.getName();
			// A null or empty name is shown as "Untitled".
			if(name == null || name.equals(""))
				name = "Untitled";

			holder.dateView.setText(dateFormat.format(item.getCreationTime() * 1000L));
			// Rows owned by the current user hide the avatar and username and pin the name to the
			// left edge with a 14dp margin. Other rows place the name right of the avatar with a
			// 4dp margin.
			if(AppSettings.isCurrentUser(item.getOwnerUsername()))
			{
				holder.profileImage.setVisibility(View.INVISIBLE);
				holder.profileImage.setOnClickListener(null);
				holder.usernameView.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.nameView.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.RIGHT_OF, 0);
				params.leftMargin = scaleToPixels(14, density);
				holder.nameView.setLayoutParams(params);
			}
			else
			{
				holder.profileImage.setVisibility(View.VISIBLE);
				holder.usernameView.setVisibility(View.VISIBLE);
				holder.usernameView.setText("by " + item.getOwnerUsername());
				// Resetting to the default picture first keeps a recycled row from briefly showing
				// another user's avatar while Picasso loads.
				holder.profileImage.setImageResource(R.drawable.profile);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.nameView.getLayoutParams();
				params.addRule(RelativeLayout.RIGHT_OF, holder.profileImage.getId());
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				params.leftMargin = scaleToPixels(4, density);
				holder.nameView.setLayoutParams(params);

				Picasso.with(getActivity())
					.load(String.format(imageUrlFormat, item.getOwnerPublicId(), item.getOwnerPpeId(), 64))
					.placeholder(R.drawable.profile)
					.into(holder.profileImage)
				;

				holder.profileImage.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The position is captured when the row is bound.
						onProfileClickListener.onItemClick(v, position);
					}
				});
			}

			holder.nameView.setText(name);

			holder.panoView.setVisibility(View.VISIBLE);
			holder.panoView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// No view is passed. The click listener only needs the position.
					onItemClickListener.onItemClick(null, position);
				}
			});

			// Turns the buttons back on, which undoes the disabling a vote or favorite request did
			// on this row.
			holder.upvoteButton.setEnabled(true);
			holder.upvoteButton.setAlpha(1.0f);
			holder.upvoteButton.setImageResource((item.getCurrentVote() == 1) ? R.drawable.upok : R.drawable.up);
			holder.favoriteButton.setEnabled(true);
			holder.favoriteButton.setAlpha(1.0f);
			holder.favoriteButton.setImageResource(item.isUserFavorite() ? R.drawable.favok : R.drawable.fav);
			holder.upvoteButton.setOnTouchListener(touchFeedbackListener);
			// The tags carry the bound position for touchFeedbackListener, which passes it on to
			// actionListener.
			holder.upvoteButton.setTag(new Integer(position));
			holder.favoriteButton.setOnTouchListener(touchFeedbackListener);
			holder.favoriteButton.setTag(new Integer(position));
			holder.shareButton.setOnTouchListener(touchFeedbackListener);
			holder.shareButton.setTag(new Integer(position));
			holder.reportButton.setOnTouchListener(touchFeedbackListener);
			holder.reportButton.setTag(new Integer(position));

			// Asks for the preview at the row width and the same 2.5:1 height that resizePano
			// uses.
			Picasso.with(getActivity())
				.load(item.getScaledImageUrl(width, Math.round(((float)width / 2.5f))))
				.into(holder.panoView);
		}

		@Override
		public int getItemCount()
		{
			return this.items.size();
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public void setMaxResults(int maxResults)
		{
			this.maxResults = maxResults;
		}
	}

	/// Callbacks
	private interface ItemActionListener
	{
		public void onItemAction(View actionView, int actionType, int position);
	}

	private interface ItemClickListener
	{
		public void onItemClick(View view, int position);
	}

	/// Networking
	private class LoadPanosTask extends AsyncTask<Void, Integer, String>
	{
		@Override
		protected void onPreExecute()
		{
			// Runs on the main thread before the request. loading is also set by the callers that
			// start this task.
			loading = true;
		}

		@Override
		protected String doInBackground(Void... params)
		{
			String response = "";
			// Asks for the range from the current item count up to ten more. After a top pull has
			// cleared the list this is 0 to 10; with 10 items loaded it is 10 to 20.
			String urlString = String.format(Locale.US, nearbyUrlFormat, latitude, longitude, galleryAdapter.items.size(), galleryAdapter.items.size() + 10);
			InputStream is = null;
			HttpsURLConnection conn = null;
		    try
		    {
				String cookies;
				CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
				SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, 0);
				// Sends the saved cookie strings joined with ';'. With no saved set this is an
				// empty Cookie header.
				cookies = TextUtils.join(";", prefs.getStringSet("dmdcookies", new HashSet<String>()));
				URL url = new URL(urlString);
				try
				{
					(conn = (HttpsURLConnection)url.openConnection()).setRequestProperty("Cookie", cookies);
				}
				catch(Exception e)
				{
					Log.e("AMS", "Error !!!: " + e.getMessage());
				}
		        is = conn.getInputStream();
		    }
		    catch(IllegalStateException e)
            {
                Log.e("IllegalStateException", e.getMessage() != null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            }
            catch(IOException e)
			{
				Log.e("IOException", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			}
			catch(Exception e)
			{
				Log.e("Exception", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			}

		    try
            {
		        // Reads the body as ISO-8859-1, line by line, ending each line with a newline.
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
		        StringBuilder sb = new StringBuilder();
		        String line = null;

		        while((line = reader.readLine()) != null)
                {
		            sb.append(line + "\n");
		        }
		        is.close();
		        response = sb.toString();
		    }
            catch(Exception e)
            {
		        Log.e("StringBuilding", "Error converting result " + (e.getMessage() != null ? e.getMessage() : "null"));
                return null;
		    }
            finally
            {
		        try
		        {
		            is.close();
		        }
		        catch(IOException e)
		        {
		        }
		        conn.disconnect();
		    }

			// Returns the full body text. Null from any earlier branch sends onPostExecute down
			// its failure path.
			return response;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Runs on the main thread. Every path turns the swipe gesture back on.
			int maxResults = 0;
			boolean initialized = false;
			if(result != null)
			{
				// This is read before any new items are appended. It decides below whether the
				// adapter gets a ranged insert of the `count` added rows or a full reload.
				initialized = (galleryAdapter.items.size() > 0);
				int count = 0;
				try
				{
					JSONArray jsonArray;
					JSONObject json = new JSONObject(result);
					// max_results and panos are required. If either is missing, the JSONException
					// is logged below and the loaded items stay as they were.
					maxResults = json.getInt("max_results");
					jsonArray = json.getJSONArray("panos");
					// The user object is optional, and when absent currentUser becomes null.
					if(json.has("user"))
						currentUser = new UserProfile(json.getJSONObject("user"));
					else
						currentUser = null;

					// Items are appended only when the page has entries or the server reports a
					// nonzero total.
					if(jsonArray != null && (jsonArray.length() > 0 || maxResults > 0))
					{
						galleryAdapter.setMaxResults(maxResults);

						for(int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject pano = jsonArray.getJSONObject(i);
							String publicId;
							publicId = pano.getString("publicid");
							galleryAdapter.items.add(new Panorama(pano));
							count++;
						}
					}
				}
				catch(Exception e)
				{
					Log.e("", "LoadPanosAsyncTask:" + e.getMessage());
					e.printStackTrace();
				}

				loading = false;
				// A ranged insert starts at the old size. For example, 10 items plus 7 new gives
				// size 17, so the insert starts at 10 and covers 7 rows.
				if(initialized)
					galleryAdapter.notifyItemRangeInserted(galleryAdapter.items.size() - count, count);
				else
					galleryAdapter.notifyDataSetChanged();
			}
			else
			{
				if(getActivity() != null && !getActivity().isFinishing())
					Toast.makeText(getActivity(), "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
				loading = false;
				swipeRefresh.setRefreshing(false);
				swipeRefresh.setEnabled(true);
				return;
			}

			swipeRefresh.setRefreshing(false);
			swipeRefresh.setEnabled(true);
			// When everything is loaded only the top pull stays active. For example, a total of 25
			// with 20 loaded keeps both directions so a bottom pull can fetch more.
			if(galleryAdapter.items.size() >= galleryAdapter.getMaxResults())
				swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
			else
				swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
		}
	}

	/**
	 * Arguments, in order: position, panorama public id, flag, vote value. The flag picks "u" or
	 * "p" in the request, and onPostExecute picks the object to update from it.
	 */
	private class VoteTask extends AsyncTask<Object, Void, String>
	{
		String publicId;
		Boolean upvote;

		Integer value;
		Integer position;

		@Override
		protected void onPreExecute() {}

		@Override
		protected String doInBackground(Object... params)
		{
			String response = "";
			InputStream is = null;
			HttpsURLConnection connection = null;

			this.position = (Integer)params[0];
			this.publicId = (String)params[1];
			this.upvote = (Boolean)params[2];
			this.value = (Integer)params[3];

			try
			{
				CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
				// Builds the form body. For example, id abc, flag false and value 1 give
				// publicid=abc&on=p&value=1.
				String urlParameters = "publicid=" + publicId + "&on=" + (upvote ? "u" : "p") + "&value=" + value.toString();
				URL url = new URL("https://www.panosite.example/api/vote/");
				connection = (HttpsURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				// The string length is used as the byte count because writeBytes below writes one
				// byte per character.
				connection.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, 0);
				String cookies = TextUtils.join(";", prefs.getStringSet("dmdcookies", new HashSet<String>()));
				connection.setRequestProperty("Cookie", cookies);

				connection.setDoOutput(true);
				connection.setDoInput(true);
				// Writing the body sends the request. getInputStream then reads the response.
				DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
				dos.writeBytes(urlParameters);
				dos.close();
				is = connection.getInputStream();
			}
			catch(UnsupportedEncodingException e)
			{
				Log.e("UnsupportedEncoding", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			}
			catch(IllegalStateException e)
			{
				Log.e("IllegalStateException", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			}
			catch(IOException e)
			{
				Log.e("IOException", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			}
			catch(Exception e)
			{
				Log.e("Exception", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			}

			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;

				while((line = reader.readLine()) != null)
					sb.append(line + "\n");

				is.close();
				response = sb.toString();
			}
			catch (Exception e)
			{
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() != null ? e.getMessage() : "null"));
				return null;
			}
			finally
			{
				try
				{
					is.close();
				}
				catch(IOException e)
				{
				}
				connection.disconnect();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if(result != null)
			{
				try
				{
					JSONObject jObj = new JSONObject(result);
					// A reply without "success" shows a failure toast. An explicit false changes
					// nothing except the rebind below.
					if(jObj.has("success"))
					{
						if(jObj.getBoolean("success"))
						{
							// With the flag set, the vote is recorded on currentUser. Otherwise
							// the panorama's vote is stored and its sum moves by one, up for value
							// 1 and down otherwise.
							if(upvote)
							{
								if(currentUser != null)
									currentUser.setCurrentVote(value);
							}
							else
							{
								Panorama panorama = galleryAdapter.items.get(position);
								if(panorama != null)
								{
									panorama.setCurrentVote(value);
									if(value == 1)
										panorama.setSumVotes(panorama.getSumVotes() + 1);
									else
										panorama.setSumVotes(panorama.getSumVotes() - 1);
								}
							}
						}
					}
					else
					{
						if(getActivity() != null)
							Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				if(getActivity() != null)
					Toast.makeText(getActivity(), "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
			}

			// With the flag set, the options menu is rebuilt to show the new vote. Otherwise the
			// row is rebound, which also turns its upvote button back on.
			if(upvote)
			{
				if(getActivity() != null)
					getActivity().invalidateOptionsMenu();
			}
			else
			{
				galleryAdapter.notifyItemChanged(position);
			}
		}
	}

	/**
	 * Adds or removes a favorite by posting the panorama id to the URL chosen when the button was
	 * released.
	 */
	private class FavoriteTask extends AsyncTask<Object, Void, String>
	{
		int position;
		String publicId;

		@Override
		protected void onPreExecute() {}

		@Override
		protected String doInBackground(Object... params)
		{
			String response = "";
			InputStream is = null;
			HttpsURLConnection connection = null;

			// Arguments are unpacked by index: position, target URL, public id.
			this.position = (Integer)params[0];
			String url = (String)params[1];
			this.publicId = (String)params[2];

			try
			{
				CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
				// The request body holds only the panorama's public id.
				String urlParameters = "publicid=" + publicId;
				URL targetUrl = new URL(url);
				connection = (HttpsURLConnection) targetUrl.openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, 0);
				String cookies = TextUtils.join(";", prefs.getStringSet("dmdcookies", new HashSet<String>()));
				connection.setRequestProperty("Cookie", cookies);

				connection.setDoOutput(true);
				connection.setDoInput(true);
				DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
				dos.writeBytes(urlParameters);
				dos.close();
				is = connection.getInputStream();
			}
			catch(UnsupportedEncodingException e)
			{
				Log.e("UnsupportedEncoding", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			}
			catch(IllegalStateException e)
			{
				Log.e("IllegalStateException", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			}
			catch(IOException e)
			{
				Log.e("IOException", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			}
			catch(Exception e)
			{
				Log.e("Exception", e.getMessage() != null ? e.getMessage() : "null");
				e.printStackTrace();
				return null;
			}

			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;

				while((line = reader.readLine()) != null)
					sb.append(line + "\n");
				is.close();
				response = sb.toString();
			}
			catch (Exception e)
			{
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() != null ? e.getMessage() : "null"));
				return null;
			}
			finally
			{
				try
				{
					is.close();
				}
				catch(IOException e)
				{
				}
				connection.disconnect();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if(result != null)
			{
				try
				{
					JSONObject jObj = new JSONObject(result);
					// Only an explicit success changes local state. A reply without "success"
					// shows an error toast, and an explicit false changes nothing.
					if(jObj.has("success"))
					{
						if(jObj.getBoolean("success"))
						{
							if(galleryAdapter != null)
							{
								Panorama panorama;
								if((panorama = galleryAdapter.items.get(position)) != null)
								{
									String report = "";
									// A true return is reported as an addition and a false one as
									// a removal. The favorite count is kept in step only while
									// signed in.
									if(panorama.toggleUserFavorite())
									{
										report = panorama.getName() + " " + getResources().getString(R.string.has_been_added_to_your_favorites);
										if(AppSettings.loggedIn)
											AppSettings.numFavPanos++;
									}
									else
									{
										report = panorama.getName() + " " + getResources().getString(R.string.has_been_removed_from_your_favorites);
										if(AppSettings.loggedIn)
											AppSettings.numFavPanos--;
									}
									if(getActivity() != null && !getActivity().isFinishing())
										Toast.makeText(getActivity(), report, Toast.LENGTH_SHORT).show();
									// Tells other screens that the favorites list has changed.
									AppSettings.favoritesChanged = true;
								}
								galleryAdapter.notifyItemChanged(position);
							}
						}
					}
					else
					{
						if(galleryAdapter.items.get(position) != null)
						{
							// The panorama's state has not been toggled, so it still shows which
							// change failed: a current favorite means removal failed.
							if(galleryAdapter.items.get(position).isUserFavorite())
								Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, galleryAdapter.items.get(position).getName()), Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, galleryAdapter.items.get(position).getName()), Toast.LENGTH_SHORT).show();
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// No response arrived. The message is chosen from the unchanged favorite state,
				// just as it is for a reply without "success".
				if(galleryAdapter.items.get(position) != null)
				{
					if(galleryAdapter.items.get(position).isUserFavorite())
						Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, galleryAdapter.items.get(position).getName()), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, galleryAdapter.items.get(position).getName()), Toast.LENGTH_SHORT).show();
				}
			}
			// Rebinding restores the favorite button whatever the outcome.
			galleryAdapter.notifyItemChanged(position);
		}
	}

	/**
	 * Entry point for a fresh fix. On API 23 and above without either permission, it asks for both
	 * with request code 1 and returns, and onRequestPermissionsResult continues the flow.
	 * Otherwise it starts updates directly.
	 */
	private void requestLocation()
	{
		if(Build.VERSION.SDK_INT >= 23)
		{
			if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				requestPermissions(
					new String[] {
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION
						},
					1
				);
				return;
			}
		}

		startLocationUpdates();
	}

	/**
	 * Checks the permissions again because onRequestPermissionsResult calls this too. Either
	 * permission is enough.
	 */
	private void startLocationUpdates()
	{
		if(Build.VERSION.SDK_INT >= 23)
		{
			if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				return;
			}
		}

		// Prefers the network provider. It asks for updates at most every 500 ms or 10 m and arms
		// a 10 second timeout that gives up and turns the gesture back on.
		if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			loading = true;
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 10, locationListener);
			handler.postDelayed(locationTimeoutTask, 10000L);
		}
		else if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			loading = true;
			// With GPS, a last known position is used at once, so no timeout is scheduled.
			// getLastKnownLocation is called twice, and the second call's value is the one
			// delivered.
			if(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null)
				locationListener.onLocationChanged(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			else
			{
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 10, locationListener);
				handler.postDelayed(locationTimeoutTask, 10000L);
			}
		}
		else
		{
			// With no provider enabled, only the loading guard, the spinner and the gesture are restored.
			loading = false;
			swipeRefresh.setRefreshing(false);
			swipeRefresh.setEnabled(true);
		}
	}

	/**
	 * Shares a short link for the panorama through the system chooser.
	 */
	private void shareLink(String publicId)
	{
		Map<String, Object> transformedResult = new HashMap<String, Object>();
		transformedResult.put("target", "android");

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		String panoId = publicId;
		sendIntent.putExtra(Intent.EXTRA_TEXT, "http://short.panosite.example/" + panoId);

		startActivity(Intent.createChooser(sendIntent, getString(R.string.share_url_msg)));
	}

	/// Utilities
	private int scaleToPixels(int desiredDp, float density)
	{
		// Converts dp to pixels and rounds to nearest by adding 0.5 before truncating. For
		// example, 14dp at density 2.75 gives 38.5 + 0.5, which truncates to 39.
		return (int)((float)desiredDp * density + 0.5);
	}

	/// LifeCycle
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up services, formatters and the location listener once per fragment. The
		// view-related fields wait for onCreateView.
		super.onCreate(savedInstanceState);
		sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
		gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
		this.pendingInitialLoad = true;
        this.density = this.getResources().getDisplayMetrics().density;
        // Bound to the thread running onCreate, so locationTimeoutTask runs on that thread.
        handler = new Handler();
		locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				// A fix that arrives without either permission is dropped and permission is
				// requested again.
				if(Build.VERSION.SDK_INT >= 23)
				{
					if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					{
						requestPermissions(
							new String[] {
								Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_COARSE_LOCATION
							},
							1
						);
						return;
					}
				}
				// Cancels the timeout, keeps this one fix and stops updates, so each refresh uses
				// a single fix.
				handler.removeCallbacks(locationTimeoutTask);
				longitude = location.getLongitude();
				latitude = location.getLatitude();
				locationManager.removeUpdates(locationListener);
				// Loads the page only while the fragment has a view. Otherwise it just resets the
				// swipe layout if one exists.
				if(getView() != null)
					new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
				{
					if(swipeRefresh != null)
					{
						swipeRefresh.setRefreshing(false);
						swipeRefresh.setEnabled(true);
					}
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {}
		};
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		Log.e("rmh", "onRequestPermissionsResult near");
		// Request code 1 is the one both permission requests in this class use.
		switch(requestCode)
		{
			// Either location permission is enough.
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
					|| (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)))
					startLocationUpdates();
				else
				{
					// On denial, everything a started refresh changed is undone so the user can
					// pull again.
					loading = false;
					if(swipeRefresh != null)
					{
						swipeRefresh.setRefreshing(false);
						swipeRefresh.setEnabled(true);
					}
					Toast.makeText(getActivity(), "To view nearby taken panoramas, we need access to the location!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Builds the list and the pull handler. If visibility arrived before the view existed, it
		// also schedules the first load.
		View layout = inflater.inflate(R.layout.nearme_gallery_fragment, container, false);

		swipeRefresh = (SwipyRefreshLayout)layout.findViewById(R.id.swipeRefreshLayoutNearmeGallery);
		recyclerView = (RecyclerView)layout.findViewById(R.id.recyclerViewNearmeGallery);
		galleryAdapter = new GalleryAdapter(getActivity());
		// Preview width is the full screen width in pixels, and row height follows from it in
		// resizePano.
		galleryAdapter.setWidth(getActivity().getResources().getDisplayMetrics().widthPixels);
		recyclerView.setAdapter(galleryAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		swipeRefresh.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction)
			{
				// Pulls made while a location request or page load is running are ignored.
				if(loading)
					return;

				// A top pull clears the list and gets a new fix before loading. A bottom pull
				// loads the next page with the stored coordinates.
				if(direction == SwipyRefreshLayoutDirection.TOP)
				{
					loading = true;
					galleryAdapter.items.clear();
					galleryAdapter.notifyDataSetChanged();
					swipeRefresh.setEnabled(false);
					requestLocation();
				}
				else
				{
					loading = true;
					swipeRefresh.setEnabled(false);
					new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
		if(pendingRefresh)
		{
			pendingRefresh = false;
			pendingInitialLoad = false;
			// The load starts 300 ms after the view is created. It checks loading again in case a
			// pull has already started one.
			swipeRefresh.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if(!loading)
					{
						loading = true;
						swipeRefresh.setRefreshing(true);
						swipeRefresh.setEnabled(false);
						requestLocation();
					}
				}
			}, 300);
		}

		return layout;
	}

	/**
	 * Starts the first load the first time the fragment is shown. If the view doesn't exist yet,
	 * it leaves the work to onCreateView through pendingRefresh.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser)
		{
			if(getView() != null)
			{
				if(pendingInitialLoad)
				{
					pendingInitialLoad = false;
					swipeRefresh.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if(!loading)
							{
								loading = true;
								swipeRefresh.setRefreshing(true);
								swipeRefresh.setEnabled(false);
								requestLocation();
							}
						}
					}, 300);
				}
			}
			else
				pendingRefresh = true;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A rate of 0 is SENSOR_DELAY_FASTEST, so tilt updates as often as the gyroscope reports.
		sensorManager.registerListener(sensorListener, gyroscope, 0);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Unregistering on pause stops the tilt updates while the fragment is not in the
		// foreground.
		sensorManager.unregisterListener(sensorListener);
	}
}
